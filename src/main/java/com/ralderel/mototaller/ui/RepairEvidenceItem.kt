/*
 * Places the repair evidence controls in a titled Section with no subtitle, as one lazy list item.
 * Every launcher and state comes from the caller and is passed through unchanged.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File

internal class RepairEvidenceItem(
    private val repairCategory: MutableState<String>,
    private val context: Context,
    private val repairTake: ManagedActivityResultLauncher<Uri, Boolean>,
    private val repairPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val repairGallery: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingRepairFile: MutableState<File?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Section("Evidencias de reparación", null) {
            // with() makes the RepairEvidenceContent instance the dispatch receiver while the
            // Section lambda supplies ColumnScope. The member extension invoke needs both
            // receivers in scope.
            with(RepairEvidenceContent(repairCategory, context, repairTake, repairPermission, repairGallery, pendingRepairFile)) { invoke() }
        }
    }
}
