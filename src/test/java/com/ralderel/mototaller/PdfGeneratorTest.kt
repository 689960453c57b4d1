/*
 * Checks the PDFs that PdfGenerator writes for a reception and for a delivery by reading each file
 * back with pdfText and pdfImages. Every test shares the settings, customer, motorcycle and
 * reception built as fields. Each test adds its own work order or photo list, then asserts on the
 * printed lines, the page count, or where each image lands and how big it is. The images are plain
 * PNGs written to the app's files directory, so the generator has real files to scale and place.
 */
package com.ralderel.mototaller

import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.ralderel.mototaller.data.CustomerEntity
import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.PhotoEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.SettingsEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkOrderPartEntity
import com.ralderel.mototaller.data.WorkOrderServiceEntity
import com.ralderel.mototaller.util.PdfGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Robolectric provides the Context, Bitmap and files directory that the generator and the image
 * helper use on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class PdfGeneratorTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val settings = SettingsEntity(workshopName = "Taller Ruiz", phone = "5511112222", warrantyText = "Garantía de 30 días")
    private val customer = CustomerEntity(name = "Ana López", phone = "5512345678", whatsapp = "")
    /**
     * Linked to the customer by id. The brand and model ids are only stored; the printed names
     * come from the Italika and FT150 text passed to the generator.
     */
    private val bike = MotorcycleEntity(customerId = customer.id, brandId = "b", modelId = "m", year = "2020", color = "Rojo", plate = "ABC-12", vin = "V1")
    /**
     * Fault, requested work, notes and signature path are blank. The reception test expects the
     * blanks to print as fallback text, and no reception signature image to be drawn.
     */
    private val reception = ReceptionEntity(
        folio = "REC-0007", customerId = customer.id, motorcycleId = bike.id, receivedAt = 0, mileage = 12000, fuelLevel = 75,
        keysCount = 2, reportedFault = "", requestedWork = "", conditionNotes = "", receptionSignaturePath = "",
    )

    /**
     * Every delivery note carries the same charges: 2 x 150.00 of Balata gives 300.00, plus one
     * 200.00 service, so 500.00 before any discount.
     */
    private fun deliveryFile(order: WorkOrderEntity) = PdfGenerator.delivery(
        context, settings, order, reception, customer, bike, "Italika", "FT150",
        listOf(WorkOrderPartEntity(workOrderId = order.id, partId = "p", description = "Balata", quantity = 2, unitPurchaseCost = 80.0, salePrice = 150.0, external = false)),
        listOf(WorkOrderServiceEntity(workOrderId = order.id, description = "Afinación", price = 200.0)),
    )

    private fun delivery(order: WorkOrderEntity) = pdfText(deliveryFile(order))

    /** A plain PNG of this size in the app's files, and its path. */
    private fun image(name: String, width: Int, height: Int, color: Int = Color.BLUE) = File(context.filesDir, name).apply {
        // Makes a bitmap of one colour and writes it as PNG over any file of the same name.
        outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.path

    /**
     * The 600.00 discount is more than the 500.00 of charges. The total prints as 0.00 rather than
     * -100.00, and PAID and EFECTIVO print as PAGADO and Efectivo.
     */
    @Test fun deliveryNoteHoldsTheChargesAndClampsTheTotalAtZero() {
        val order = WorkOrderEntity(folio = "OT-0007", receptionId = reception.id, discount = 600.0, paymentStatus = "PAID", paymentMethod = "EFECTIVO")
        val (text, pages) = delivery(order)
        listOf(
            "Orden: OT-0007", "2 x Balata — \$300.00", "Subtotal refacciones: \$300.00", "Afinación — \$200.00",
            "Subtotal mano de obra: \$200.00", "Descuento: -\$600.00", "TOTAL A PAGAR: \$0.00", "Estado: PAGADO", "Método: Efectivo",
        ).forEach { assertTrue(it, text.contains(it)) }
        assertEquals(1, pages)
    }

    @Test fun aLongNoteContinuesOnASecondPage() {
        // 120 copies of a 29-character sentence give 3480 characters, which push the rest of the
        // note onto a second page.
        val order = WorkOrderEntity(folio = "OT-0008", receptionId = reception.id, diagnostic = "Se revisó el motor completo. ".repeat(120))
        val (text, pages) = delivery(order)
        assertEquals(2, pages)
        // The total printed after the page break is still the full 500.00.
        assertTrue(text.contains("TOTAL A PAGAR: \$500.00"))
    }

    @Test fun receptionHoldsFolioCustomerAndFallbacks() {
        val file = PdfGenerator.reception(
            context, settings, reception, customer, bike, "Italika", "FT150",
            listOf(PhotoEntity(ownerId = reception.id, category = "Frente", localPath = image("frente.png", 40, 30, Color.RED))),
        )
        assertEquals("recepcion_REC-0007.pdf", file.name)
        val (text, _) = pdfText(file)
        // Sin especificar and Sin observaciones are printed for the blank fields; the photo count
        // and the category come from the one-photo list.
        listOf("Folio: REC-0007", "Cliente: Ana López", "Moto: Italika FT150 2020", "Km: 12000", "Combustible: 75%", "Sin especificar", "Sin observaciones", "Evidencias fotográficas: 1", "Frente")
            .forEach { assertTrue(it, text.contains(it)) }
    }

    @Test fun photosAndSignaturesKeepTheirShapeAndStayAboveTheBottomMargin() {
        // Each photo is portrait, 300 wide by 400 high, so the width checked at the end follows
        // from its drawn height.
        val photos = List(3) { PhotoEntity(ownerId = reception.id, category = "Foto $it", localPath = image("foto$it.png", 300, 400)) }
        // Drawn 100 points high in the PDF, which is how the final check tells signatures from
        // photos.
        val signature = image("firma.png", 260, 100)
        val images = listOf(
            // The third photo comes when the cursor is past 620.
            PdfGenerator.reception(context, settings, reception, customer, bike, "Italika", "FT150", photos),
            // After two photos the signature heading lands near the bottom of the page.
            PdfGenerator.reception(
                context, settings, reception.copy(folio = "REC-0008", receptionSignaturePath = signature), customer, bike, "Italika", "FT150", photos.take(2),
            ),
            // A diagnostic of 17 lines leaves the delivery signature heading near the bottom.
            deliveryFile(WorkOrderEntity(folio = "OT-0009", receptionId = reception.id, diagnostic = "Motor ".repeat(238), deliverySignaturePath = signature)),
        ).flatMap { pdfImages(it) }
        // Three photos in the first file, two photos and a signature in the second, and one
        // signature in the delivery note.
        assertEquals(7, images.size)
        // top is measured down from the top of the page, so this bounds the bottom edge of each
        // image.
        images.forEach { assertTrue("$it", it.top + it.height <= 795f) }
        // A 300x400 photo keeps its shape: 170 high, so 127.5 wide.
        images.filter { it.height != 100f }.forEach { assertEquals("$it", 127.5f, it.width, 0.1f) }
    }
}
