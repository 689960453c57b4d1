package com.ralderel.mototaller

import org.apache.pdfbox.Loader
import org.apache.pdfbox.contentstream.PDFStreamEngine
import org.apache.pdfbox.contentstream.operator.Operator
import org.apache.pdfbox.contentstream.operator.state.Concatenate
import org.apache.pdfbox.contentstream.operator.state.Restore
import org.apache.pdfbox.contentstream.operator.state.Save
import org.apache.pdfbox.cos.COSBase
import org.apache.pdfbox.text.PDFTextStripper
import java.io.File

/** The text of a PDF written through the PdfDocument stand-in, and its page count. */
fun pdfText(file: File): Pair<String, Int> = Loader.loadPDF(file).use { PDFTextStripper().getText(it) to it.numberOfPages }

/** Where an image is drawn, in points from the top left of its page (pages count from 1). */
data class PdfImage(val page: Int, val top: Float, val width: Float, val height: Float)

/** Every image drawn in a PDF, in the order it is drawn. */
fun pdfImages(file: File): List<PdfImage> = Loader.loadPDF(file).use { doc ->
    val found = mutableListOf<PdfImage>()
    doc.pages.forEachIndexed { index, page ->
        object : PDFStreamEngine() {
            init { addOperator(Concatenate(this)); addOperator(Save(this)); addOperator(Restore(this)) }

            override fun processOperator(operator: Operator, operands: List<COSBase>) {
                // An image fills the unit square of the current transformation.
                if (operator.name == "Do") graphicsState.currentTransformationMatrix.let {
                    found += PdfImage(index + 1, page.mediaBox.height - it.translateY - it.scaleY, it.scaleX, it.scaleY)
                }
                super.processOperator(operator, operands)
            }
        }.processPage(page)
    }
    found
}
