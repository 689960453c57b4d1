/*
 * Renders two workshop documents, a reception record and a delivery note, into multi-page PDFs and
 * writes each one to a file from FileUtils.pdfFile. Each public method creates a PdfDocument and
 * wraps it in a Page, which tracks the open page, its canvas and a vertical cursor. The method
 * then issues line, rule and bitmap calls from top to bottom, and Page starts a new page whenever
 * the next item would pass the bottom limit. After the last item, finish closes the open page, the
 * document is written and closed, and the File is returned.
 */
package com.ralderel.mototaller.util

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument

import com.ralderel.mototaller.data.CustomerEntity
import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.PhotoEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.SettingsEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkOrderPartEntity
import com.ralderel.mototaller.data.WorkOrderServiceEntity

import java.io.File
import java.io.FileOutputStream
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PdfGenerator {
    /**
     * Page size in PDF points; 595 by 842 is A4, and every PageInfo that Page creates uses it.
     */
    private const val pageWidth = 595
    private const val pageHeight = 842
    /**
     * Mexican Spanish formatters shared by both documents for all amounts and timestamps.
     */
    private val currencyFormat = NumberFormat.getCurrencyInstance(Locale("es", "MX"))
    private val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("es", "MX"))

    /**
     * A null customer or bike prints its fields as empty text, and blank fault, work and condition
     * fields print a fixed placeholder.
     */
    fun reception(
        context: Context,
        settings: SettingsEntity,
        r: ReceptionEntity,
        customer: CustomerEntity?,
        bike: MotorcycleEntity?,
        brand: String,
        model: String,
        photos: List<PhotoEntity>
    ): File {
        val doc = PdfDocument()
        val pg = Page(doc)
        pg.line(settings.workshopName, true, 20f)
        pg.line(settings.address)
        pg.line("Tel: ${settings.phone}  WhatsApp: ${settings.whatsapp}")
        pg.rule()
        pg.line("CONSTANCIA DE RECEPCIÓN", true, 16f)
        pg.line("Folio: ${r.folio}   Fecha: ${dateFormat.format(Date(r.receivedAt))}")
        pg.line("Cliente: ${customer?.name ?: ""}  Tel: ${customer?.phone ?: ""}")
        pg.line("Moto: $brand $model ${bike?.year ?: ""}  Color: ${bike?.color ?: ""}")
        pg.line("Placas: ${bike?.plate ?: ""}  VIN: ${bike?.vin ?: ""}  Km: ${r.mileage}")
        pg.line("Combustible: ${r.fuelLevel}%   Llaves entregadas: ${r.keysCount}")
        pg.line("Falla reportada", true)
        pg.line(r.reportedFault.ifBlank { "Sin especificar" })
        pg.line("Trabajo solicitado", true)
        pg.line(r.requestedWork.ifBlank { "Sin especificar" })
        pg.line("Condiciones / daños visibles", true)
        pg.line(r.conditionNotes.ifBlank { "Sin observaciones" })
        pg.line("Evidencias fotográficas: ${photos.size}", true)
        // Only the first four photos are drawn, though the heading above counts all of them. A
        // photo that fails to decode or draw is skipped, and the rest still run.
        photos.take(4).forEach { photo ->
            try {
                val img = BitmapFactory.decodeFile(photo.localPath) ?: return@forEach
                // Past 620 a photo up to 170 high would not fit above 795, so it goes on a new page.
                if (pg.cursorY > 620) {
                    pg.line("Continúa evidencia en página siguiente...")
                    pg.ensureSpace(170f)
                }
                // The photo fits in 230 by 170 and keeps its aspect ratio. For example, 1200x1600
                // is drawn 127.5 by 170. coerceAtLeast(1) avoids dividing by a zero size.
                val w = 230f.coerceAtMost(170f * img.width / img.height.coerceAtLeast(1))
                val h = (w * (img.height.toFloat() / img.width.coerceAtLeast(1))).coerceAtMost(170f)
                // For an image cursorY is the top edge, while for text it is the baseline.
                // pg.canvas is read after ensureSpace because a page break replaces it.
                pg.canvas.drawBitmap(img, null, RectF(40f, pg.cursorY, 40f + w, pg.cursorY + h), null)
                // Moves below the image with a 12 point gap, then prints the photo category as its
                // caption.
                pg.cursorY += h + 12
                pg.line(photo.category)
            } catch (e: Exception) {
            }
        }
        pg.line("Firma de recepción del cliente", true)
        if (r.receptionSignaturePath.isNotBlank()) {
            try {
                val sig = BitmapFactory.decodeFile(r.receptionSignaturePath)
                if (sig != null) {
                    pg.ensureSpace(100f)
                    // The signature is stretched into a fixed 260 by 100 box without keeping its
                    // aspect ratio. The cursor then moves 110, which leaves a 10 point gap.
                    pg.canvas.drawBitmap(sig, null, RectF(40f, pg.cursorY, 300f, pg.cursorY + 100f), null)
                    pg.cursorY += 110
                }
            } catch (e: Exception) {
            }
        }
        pg.line("El cliente reconoce el estado visible, combustible, kilometraje, llaves y accesorios asentados en esta recepción.")
        // The open page has to be finished before writeTo, because PdfDocument refuses to write
        // while a page is still open.
        pg.finish()
        val f = FileUtils.pdfFile(context, "recepcion_${r.folio}")
        FileOutputStream(f).use { doc.writeTo(it) }
        doc.close()
        return f
    }

    /**
     * Same layout tools as reception. Sections for the diagnostic, discount, warranty and closing
     * message appear only when their values are present.
     */
    fun delivery(
        context: Context,
        settings: SettingsEntity,
        o: WorkOrderEntity,
        r: ReceptionEntity,
        customer: CustomerEntity?,
        bike: MotorcycleEntity?,
        brand: String,
        model: String,
        parts: List<WorkOrderPartEntity>,
        services: List<WorkOrderServiceEntity>
    ): File {
        val doc = PdfDocument()
        val pg = Page(doc)
        val partTotal = parts.sumOf { it.quantity * it.salePrice }
        val serviceTotal = services.sumOf { it.price }
        // The discount comes off the sum of parts and services, and the total never goes below
        // zero. For example, parts 2 x 150 = 300 plus services 200 with a discount of 600 gives
        // -100, which prints as 0.
        val total = (partTotal + serviceTotal - o.discount).coerceAtLeast(0.0)

        // Cabecera del taller
        pg.line(settings.workshopName, true, 20f)
        if (settings.address.isNotBlank()) pg.line(settings.address)
        pg.line("Tel: ${settings.phone}  WhatsApp: ${settings.whatsapp}")
        pg.rule()

        // Título
        pg.line("NOTA DE SERVICIO Y ENTREGA", true, 16f)
        pg.line("Orden: ${o.folio}   Recepción: ${r.folio}")
        // The delivery date line appears only when deliveredAt is set.
        o.deliveredAt?.let { pg.line("Fecha de entrega: ${dateFormat.format(Date(it))}") }

        pg.line("Cliente: ${customer?.name ?: ""}  Tel: ${customer?.phone ?: ""}")
        pg.line("Moto: $brand $model ${bike?.year ?: ""}  Placas: ${bike?.plate ?: ""}")

        // Diagnóstico / lo realizado
        if (o.diagnostic.isNotBlank()) {
            pg.rule()
            pg.line("DIAGNÓSTICO / TRABAJO REALIZADO", true, 13f)
            pg.line(o.diagnostic)
        }

        // ─── Desglose de cobro ───
        pg.rule()
        pg.line("DETALLE DE COBRO", true, 14f)
        if (parts.isNotEmpty()) {
            pg.line("REFACCIONES", true, 12f)
            parts.forEach { p ->
                val importe = p.quantity * p.salePrice
                // Each part line shows quantity times unit price, and the subtotal after the loop
                // prints partTotal from above.
                pg.line("• ${p.quantity} x ${p.description} — ${currencyFormat.format(importe)}")
            }
            pg.line("Subtotal refacciones: ${currencyFormat.format(partTotal)}", true)
        }
        if (services.isNotEmpty()) {
            pg.line("MANO DE OBRA / SERVICIOS", true, 12f)
            services.forEach { sv ->
                pg.line("• ${sv.description} — ${currencyFormat.format(sv.price)}")
            }
            pg.line("Subtotal mano de obra: ${currencyFormat.format(serviceTotal)}", true)
        }
        // Printed only when both lists are empty, so the charges section is never left blank.
        if (parts.isEmpty() && services.isEmpty()) pg.line("Sin cargos registrados.")

        pg.rule()
        // The discount line appears only for a positive discount.
        if (o.discount > 0) pg.line("Descuento: -${currencyFormat.format(o.discount)}")
        pg.line("TOTAL A PAGAR: ${currencyFormat.format(total)}", true, 16f)

        // ─── Método de pago y estado ───
        val metodo = when (o.paymentMethod) {
            "EFECTIVO" -> "Efectivo"
            "TARJETA" -> "Tarjeta"
            "TRANSFERENCIA" -> "Transferencia"
            "OTRO" -> "Otro"
            else -> o.paymentMethod.ifBlank { "No especificado" }
        }
        // Known payment codes map to Spanish labels, any other code prints as stored, and a blank
        // one prints a placeholder. Only the exact status PAID counts as paid; anything else
        // prints PENDIENTE.
        val estado = if (o.paymentStatus == "PAID") "PAGADO" else "PENDIENTE"
        pg.line("Estado: $estado   Método: $metodo", true)

        // ─── Firma de conformidad de entrega ───
        pg.rule()
        pg.line("Firma de conformidad de entrega", true)
        if (o.deliverySignaturePath.isNotBlank()) {
            try {
                val sig = BitmapFactory.decodeFile(o.deliverySignaturePath)
                if (sig != null) {
                    pg.ensureSpace(100f)
                    pg.canvas.drawBitmap(sig, null, RectF(40f, pg.cursorY, 300f, pg.cursorY + 100f), null)
                    pg.cursorY += 110
                }
            } catch (e: Exception) {
            }
        }

        if (settings.warrantyText.isNotBlank()) {
            pg.line("Garantía / observaciones", true)
            pg.line(settings.warrantyText)
        }
        if (settings.deliveryMessage.isNotBlank()) pg.line(settings.deliveryMessage)

        pg.finish()
        val f = FileUtils.pdfFile(context, "entrega_${o.folio}")
        FileOutputStream(f).use { doc.writeTo(it) }
        doc.close()
        return f
    }

    /**
     * Holds the drawing state for one document: the open page, its canvas and cursorY, the
     * position of the next item. The first page starts when a Page is created. Direct canvas
     * drawing must be followed by a manual cursorY update.
     */
    private class Page(private val doc: PdfDocument, private var pageNo: Int = 1) {
        private var page = doc.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNo).create())
        var canvas: Canvas = page.canvas
        var cursorY = 48f
        /**
         * A single Paint is reused. line sets its size and bold flag on every call, so those
         * settings carry over into rule.
         */
        private val paint = Paint().apply { isAntiAlias = true; textSize = 11f }

        fun ensureSpace(height: Float = 22f) {
            // Text and images stay between y 48 and 795. When the next item would pass 795, the
            // current page is finished and a new one starts at 48.
            if (cursorY + height > 795f) {
                doc.finishPage(page)
                // Each new PageInfo gets the next page number.
                pageNo += 1
                page = doc.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNo).create())
                // The canvas is replaced here, so callers must read it again after any ensureSpace
                // call instead of keeping an earlier reference.
                canvas = page.canvas
                cursorY = 48f
            }
        }

        /**
         * Wraps text by character count, not by measured width, then draws each line at x 40 and
         * advances the cursor.
         */
        fun line(t: String, bold: Boolean = false, size: Float = 11f) {
            // Blank text becomes a single space, so an empty field still takes one line.
            val text = t.ifBlank { " " }
            // Fewer characters fit per line as the font grows: 62 at size 16 and above, 72 from
            // 13, and 88 otherwise.
            val max = when {
                size >= 16f -> 62
                size >= 13f -> 72
                else -> 88
            }
            val words = text.split(Regex("\\s+"))
            val lines = mutableListOf<String>()
            var current = ""
            words.forEach { w ->
                val candidate = if (current.isBlank()) w else "$current $w"
                // A word starts a new line only when the current line is not blank. So a single
                // word longer than max stays whole on its own line; at size 11, a 90-character
                // word is drawn unbroken.
                if (candidate.length > max && current.isNotBlank()) {
                    lines += current
                    current = w
                } else current = candidate
            }
            if (current.isNotBlank()) lines += current
            // Whitespace-only input splits into empty words and leaves no line, so a single space
            // is added here.
            if (lines.isEmpty()) lines += " "
            paint.textSize = size
            paint.isFakeBoldText = bold
            lines.forEach {
                // Each line needs size + 8 of room but advances size + 7; at size 11 that is 19
                // and 18 points.
                ensureSpace(size + 8f)
                canvas.drawText(it, 40f, cursorY, paint)
                cursorY += size + 7f
            }
        }

        fun rule() {
            ensureSpace(14f)
            paint.strokeWidth = 1f
            // Draws from x 40 to 555, which leaves the same 40 point margin on both sides of the
            // 595 wide page.
            canvas.drawLine(40f, cursorY, 555f, cursorY, paint)
            cursorY += 12f
        }

        /**
         * Finishes only the current page, since ensureSpace already finished the earlier ones.
         */
        fun finish() {
            doc.finishPage(page)
        }
    }
}
