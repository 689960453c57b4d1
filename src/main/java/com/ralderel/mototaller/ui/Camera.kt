package com.ralderel.mototaller.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.ralderel.mototaller.util.FileUtils
import java.io.File

/**
 * With the CAMERA permission, creates the target file, keeps it in pendingFile for the result and
 * starts the capture; without it, asks for the permission.
 */
internal fun receptionCamera(
    context: Context,
    take: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    pendingFile: MutableState<File?>,
) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        val (file, uri) = FileUtils.newImage(context)
        pendingFile.value = file
        take.launch(uri)
    } else {
        cameraPermission.launch(Manifest.permission.CAMERA)
    }
}

internal fun repairCamera(
    context: Context,
    take: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    pendingFile: MutableState<File?>,
) = receptionCamera(context, take, cameraPermission, pendingFile)

/** Copies a picked image into a new file from FileUtils.newImage and returns that file. */
internal fun copyToNewImage(context: Context, uri: Uri): File {
    val (file, _) = FileUtils.newImage(context)
    context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
    return file
}
