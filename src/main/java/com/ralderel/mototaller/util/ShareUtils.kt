/*
 * Shares a generated PDF, trying WhatsApp first and falling back to the system chooser.
 */
package com.ralderel.mototaller.util

import android.content.Context
import android.content.Intent

import androidx.core.content.FileProvider

import java.io.File

object ShareUtils {
    fun sharePdf(context: Context, file: File, text: String, phone: String = "") {
        // The authority must match a FileProvider the app declares, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        // Keeps only digits and prefixes 52 to a 10-digit number, so (55) 1234-5678 becomes
        // 525512345678.
        val normalized = phone.filter { it.isDigit() }.let { if (it.length == 10) "52$it" else it }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, text)
            if (normalized.isNotBlank()) putExtra("jid", "$normalized@s.whatsapp.net")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // If starting WhatsApp throws, the package is cleared and a chooser is shown instead.
        try {
            intent.setPackage("com.whatsapp")
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            intent.setPackage(null)
            context.startActivity(Intent.createChooser(intent, "Enviar nota").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
