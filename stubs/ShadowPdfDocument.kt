// Host stand-in: a Robolectric shadow of android.graphics.pdf.PdfDocument, which Robolectric does not implement. On a device the platform's PdfDocument does this; here the pages drawn on its canvas (text, lines, bitmaps) are written through PDFBox into a real PDF.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.awt.image.BufferedImage
import java.io.OutputStream

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pdf = PDDocument()
    private val regular = PDType1Font(Standard14Fonts.FontName.HELVETICA)
    private val bold = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)

    @Implementation
    protected fun __constructor__() {
    }

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val page = PDPage(PDRectangle(pageInfo.pageWidth.toFloat(), pageInfo.pageHeight.toFloat()))
        pdf.addPage(page)
        val canvas = PageCanvas(PDPageContentStream(pdf, page), pageInfo.pageHeight.toFloat())
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo),
        )
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) = (page.canvas as PageCanvas).stream.close()

    @Implementation
    protected fun writeTo(out: OutputStream) = pdf.save(out)

    @Implementation
    protected fun close() = pdf.close()

    /** Android draws from the top left, PDF from the bottom left: y becomes height - y. */
    private inner class PageCanvas(val stream: PDPageContentStream, private val height: Float) : Canvas() {
        // Only the paint's size and fake-bold flag are used, unlike Android, which also applies
        // its colour, typeface and alignment.
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            val font = if (paint.isFakeBoldText) bold else regular
            // Standard fonts cover WinAnsi only; any other character prints as "?".
            val shown = text.map { c -> if (runCatching { font.encode(c.toString()) }.isSuccess) c else '?' }.joinToString("")
            stream.beginText()
            stream.setFont(font, paint.textSize)
            stream.newLineAtOffset(x, height - y)
            stream.showText(shown)
            stream.endText()
        }

        // Only the stroke width is taken from the paint; Android also uses its colour and cap.
        override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) {
            stream.setLineWidth(paint.strokeWidth)
            stream.moveTo(startX, height - startY)
            stream.lineTo(stopX, height - stopY)
            stream.stroke()
        }

        // The whole bitmap is drawn into dst and src and paint are ignored, unlike Android, which
        // draws only the src part (the whole bitmap when src is null) and applies the paint.
        override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB)
            image.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
            stream.drawImage(LosslessFactory.createFromImage(pdf, image), dst.left, height - dst.bottom, dst.width(), dst.height())
        }
    }
}
