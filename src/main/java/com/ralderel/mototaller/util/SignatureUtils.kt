package com.ralderel.mototaller.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.ui.geometry.Offset
import java.io.File
import java.io.FileOutputStream

object SignatureUtils {
    /**
     * Draws the strokes in black on white into a PNG under filesDir/signatures and returns its
     * path, or "" when there are no strokes.
     */
    fun save(context: Context, strokes: List<List<Offset>>, prefix: String): String {
        val points = strokes.flatten()
        if (points.isEmpty()) return ""
        // The picture spans from the origin to the farthest point, plus a margin for the pen.
        val bitmap = Bitmap.createBitmap(
            (points.maxOf { it.x } + 16).toInt().coerceAtLeast(1),
            (points.maxOf { it.y } + 16).toInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        )
        val canvas = Canvas(bitmap)
        canvas.drawColor(AndroidColor.WHITE)
        val paint = Paint().apply {
            color = AndroidColor.BLACK
            strokeWidth = 6f
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.STROKE
            isAntiAlias = true
        }
        val path = Path()
        strokes.forEach { stroke ->
            stroke.forEachIndexed { index, point ->
                if (index == 0) {
                    // The first point of each stroke opens a new contour, so separate
                    // strokes are not joined by a line.
                    path.moveTo(point.x, point.y)
                } else {
                    path.lineTo(point.x, point.y)
                }
            }
            canvas.drawPath(path, paint)
            // Clears the path after each stroke so the next stroke starts empty and
            // earlier strokes are not drawn again on top of themselves.
            path.reset()
        }
        val dir = File(context.filesDir, "signatures").apply { mkdirs() }
        val file = File.createTempFile("${prefix}_", ".png", dir)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }
}
