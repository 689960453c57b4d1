package com.ralderel.mototaller.util

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FileUtils {
    fun newImage(context: Context, prefix: String = "photo"): Pair<File, Uri> {
        val dir = File(context.filesDir, "photos").apply { mkdirs() }
        // Second precision: two calls with the same prefix in one second yield the same file name.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val file = File(dir, "${prefix}_$stamp.jpg")
        // The authority must match a declared FileProvider, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
        return file to uri
    }

    fun pdfFile(context: Context, name: String): File {
        val dir = File(context.filesDir, "pdf").apply { mkdirs() }
        // "Orden 12/3" becomes "Orden_12_3.pdf".
        return File(dir, name.replace(Regex("[^A-Za-z0-9_.-]"), "_") + ".pdf")
    }
}
