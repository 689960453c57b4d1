/*
 * Renders the controls for capturing repair evidence: a moment picker bound to repairCategory,
 * plus buttons that start a camera capture or a gallery pick through launchers the caller
 * registered. The ColumnScope receiver means it can only be invoked from inside a column's
 * content.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import java.io.File

internal class RepairEvidenceContent(
    private val repairCategory: MutableState<String>,
    private val context: Context,
    private val repairTake: ManagedActivityResultLauncher<Uri, Boolean>,
    private val repairPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val repairGallery: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingRepairFile: MutableState<File?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Options are shown unchanged because the label function is identity, and a selection is
        // written straight into repairCategory, so the caller sees the chosen moment.
        Picker("Momento", listOf("ANTES", "DURANTE", "DESPUÉS"), repairCategory.value, { it }, { repairCategory.value = it })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // repairCamera gets both the permission and take launchers together with
            // pendingRepairFile, the file state shared with the caller.
            Button(onClick = { repairCamera(context, repairTake, repairPermission, pendingRepairFile) }) { Text("Tomar foto") }
            OutlinedButton(onClick = { repairGallery.launch("image/*") }) { Text("Galería") }
        }
    }
}
