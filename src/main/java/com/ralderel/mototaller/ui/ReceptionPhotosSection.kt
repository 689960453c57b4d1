/*
 * Draws the photo controls of the reception form inside a column: a category text field, a camera
 * button, a gallery button and a count of the photos added so far. Every state holder and launcher
 * comes from the caller, so this class only starts them; the launchers' results are handled by
 * callbacks registered elsewhere. While the saving flag is true, the field and both buttons are
 * disabled, but the count stays visible.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

internal class ReceptionPhotosSection(
    private val photos: SnapshotStateList<Pair<String, String>>,
    private val photoCategory: MutableState<String>,
    private val saving: MutableState<Boolean>,
    private val context: Context,
    private val take: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val gallery: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingFile: MutableState<File?>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        LabeledField(
            "Categoría (frente, llaves, daño, etc.)",
            photoCategory.value,
            onValueChange = { photoCategory.value = it },
            enabled = !saving.value
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Passes the context, both launchers and the caller-owned pending-file holder to
            // receptionCamera, so any file it records there stays visible to the caller after this
            // click handler returns.
            Button(onClick = { receptionCamera(context, take, cameraPermission, pendingFile) }, enabled = !saving.value) {
                Icon(Icons.Default.PhotoCamera, contentDescription = null)
                Text("Cámara", Modifier.padding(start = 8.dp))
            }
            OutlinedButton(onClick = { gallery.launch("image/*") }, enabled = !saving.value) {
                Icon(Icons.Default.Image, contentDescription = null)
                Text("Galería", Modifier.padding(start = 8.dp))
            }
        }
        // Reading size from the snapshot list makes this label recompose whenever photos are added
        // or removed.
        Text("Fotos agregadas: ${photos.size}", style = MaterialTheme.typography.bodySmall)
    }
}
