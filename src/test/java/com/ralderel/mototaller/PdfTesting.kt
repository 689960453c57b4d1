package com.ralderel.mototaller

import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import java.io.File

/** The text of a PDF written through the PdfDocument stand-in, and its page count. */
fun pdfText(file: File): Pair<String, Int> = Loader.loadPDF(file).use { PDFTextStripper().getText(it) to it.numberOfPages }
