/*
 * Builds storage locations under the app's private files directory: uniquely named JPEG files with
 * content URIs for sharing, and PDF files with sanitized names.
 */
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
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // createTempFile adds a unique suffix, so two calls in the same second get distinct files.
        val file = File.createTempFile("${prefix}_${stamp}_", ".jpg", dir)
        // The authority must match a FileProvider declared for this package that covers this
        // directory, or getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
        return file to uri
    }

    fun pdfFile(context: Context, name: String): File {
        val dir = File(context.filesDir, "pdf").apply { mkdirs() }
        // Characters other than letters, digits, underscore, dot and hyphen become underscores, so
        // "Order 12/A" gives Order_12_A.pdf; the file itself is not created here.
        return File(dir, name.replace(Regex("[^A-Za-z0-9_.-]"), "_") + ".pdf")
    }
}
