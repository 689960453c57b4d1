/*
 * Opens one work order's repair screen and exercises it: status changes, stock and external parts,
 * services, removal of charges, evidence photos, discounts, charging with a signature, and sharing
 * the delivery note. The @Before step seeds settings, a customer with a motorcycle, one part and a
 * reception. Saving the reception creates the single order whose id every test uses to read back
 * through the repository. Each test drives the screen with TestSupport helpers and checks both the
 * text shown and the rows stored.
 */
package com.ralderel.mototaller

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.PartEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.SettingsEntity
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The repair screen of one work order, opened from the ORDERS tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h4000dp")
class RepairTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    /**
     * Stock 5 at 150.00 a unit: taking 2 leaves 3 in stock and adds 300.00 to the order.
     */
    private val part = PartEntity(code = "B1", name = "Balata", stock = 5, buyPrice = 80.0, salePrice = 150.0)
    /**
     * Set in openOrder once the reception has created its order.
     */
    private lateinit var orderId: String

    @Before fun openOrder() {
        // Tests here write photos through FileProvider, whose cached roots would otherwise point
        // at an earlier test's files directory.
        clearFileProviderCache()
        app.db {
            app.repo.saveSettings(SettingsEntity(workshopName = "Taller Ruiz"))
            val ana = app.repo.addCustomer("Ana López", "5512345678", "5587654321")
            val brand = app.repo.addBrand("Italika")
            val model = app.repo.addModel(brand.id, "FT150")
            val bike = MotorcycleEntity(customerId = ana.id, brandId = brand.id, modelId = model.id, year = "2020", color = "Rojo", plate = "ABC-12", vin = "")
            app.repo.addMotorcycle(bike)
            app.repo.addPart(part)
            // Saving a reception, even with no photos, creates the work order OT-0001 that is read
            // next.
            app.repo.addReception(
                ReceptionEntity(customerId = ana.id, motorcycleId = bike.id, receivedAt = 0, mileage = 100, fuelLevel = 50, keysCount = 1,
                    reportedFault = "", requestedWork = "", conditionNotes = "", receptionSignaturePath = ""),
                emptyList(),
            )
            orderId = app.repo.orders.first().single().id
        }
        app.openTab("Órdenes")
        app.waitForText("Ana López")
        // The row label joins folio and status; RECEIVED shows as Recibida.
        app.tap("OT-0001 · Recibida")
        app.waitForText("Orden OT-0001")
        app.onNodeWithText("Moto: Italika FT150 · ABC-12").assertExists()
    }

    /**
     * Reads the stored order afresh on each call; !! fails the test if the order is gone.
     */
    private fun order() = app.db { app.repo.order(orderId)!! }
    private fun stock() = app.db { app.repo.parts.first() }.single().stock

    private fun addStockPart(quantity: String) {
        // The picker option shows the current stock, so it is read from the database before each
        // pick.
        app.pick("Pieza", "Balata · stock ${stock()}")
        app.onNodeWithText("Cantidad").performTextReplacement(quantity)
        app.tap("Agregar y descontar stock")
    }

    private fun addService(name: String, price: String) {
        app.type("Servicio", name)
        app.type("Precio", price)
        app.tap("Agregar servicio")
        // Waiting for the confirmation keeps later steps from running before the service is
        // stored.
        app.waitForText("Mano de obra / servicio agregado correctamente.")
    }

    @Test fun savesTheDiagnosticAndGoesBackToTheList() {
        app.type("Diagnóstico", "Balatas gastadas")
        app.tap("Guardar diagnóstico / En reparación")
        app.waitForText("Estado: En reparación")
        // REPAIR is what shows on screen as En reparación.
        assertEquals("REPAIR" to "Balatas gastadas", order().status to order().diagnostic)
        app.tap("Volver a órdenes")
        app.waitForText("OT-0001 · En reparación")
    }

    @Test fun marksWaitingForPartThenReady() {
        app.tap("Esperando refacción")
        app.waitForText("Estado: Esperando refacción")
        assertEquals("WAITING_PART", order().status)
        app.tap("Marcar lista para entrega")
        app.waitForText("Estado: Lista para entrega")
        assertEquals("READY", order().status)
    }

    @Test fun addsAPartFromStockAndRefusesAShortStock() {
        addStockPart("2")
        app.waitForText("2 x Balata")
        assertEquals(3, stock())
        addStockPart("9")
        // 9 is more than the 3 left. The screen reports the refusal, stock stays at 3, and the
        // order keeps its one line of 2.
        app.waitForText("Existencia insuficiente", substring = true)
        assertEquals(3, stock())
        assertEquals(listOf(2), app.db { app.repo.orderParts(orderId) }.map { it.quantity })
    }

    @Test fun addsAnExternalPartWithoutTouchingStock() {
        app.type("Descripción", "Faro LED")
        app.type("Ingreso de pieza", "90")
        app.type("Venta al cliente", "150")
        app.tap("Agregar refacción externa")
        app.waitForText("1 x Faro LED")
        val line = app.db { app.repo.orderParts(orderId) }.single()
        assertEquals(listOf(true, 90.0, 150.0), listOf(line.external, line.unitPurchaseCost, line.salePrice))
        // An external part records its own purchase and sale prices and leaves the inventory at 5.
        assertEquals(5, stock())
    }

    @Test fun breakdownTotalsAndRemovesCharges() {
        addStockPart("2")
        app.waitForText("2 x Balata")
        addService("Afinación", "200")
        // 2 x 150.00 of Balata plus a 200.00 service make the 500.00 total.
        app.onNodeWithText("Subtotal refacciones: \$300.00").assertExists()
        app.onNodeWithText("Subtotal mano de obra: \$200.00").assertExists()
        app.onNodeWithText("TOTAL \$500.00").assertExists()

        // Index 1 is the service's Quitar button and index 0 is the part's. Cancelar closes the
        // dialog and keeps the service.
        app.onAllNodesWithText("Quitar")[1].performClick()
        app.tap("Cancelar")
        app.onNodeWithText("Afinación").assertExists()
        app.onAllNodesWithText("Quitar")[1].performClick()
        app.tap("Eliminar")
        app.waitForText("Servicio eliminado del desglose.")
        assertTrue(app.db { app.repo.orderServices(orderId) }.isEmpty())

        // Removing the stock part gives its 2 units back, so stock returns to 5 and the total to
        // 0.00.
        app.onAllNodesWithText("Quitar")[0].performClick()
        app.tap("Eliminar")
        app.waitForText("Refacción eliminada y existencia devuelta al inventario.")
        app.onNodeWithText("TOTAL \$0.00").assertExists()
        assertEquals(5, stock())
    }

    @Test fun addsEvidencePhotos() {
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.CAMERA)
        // The Momento picked becomes the photo's category.
        app.pick("Momento", "DURANTE")
        app.tap("Tomar foto")
        app.returnCameraPhoto()
        // The photo is saved in the background, so the test polls the photos table rather than the
        // screen.
        app.waitUntil(10_000) { app.query("SELECT category FROM photos WHERE ownerId = ?", orderId).isNotEmpty() }
        app.pick("Momento", "DESPUÉS")
        // Several nodes read Galería; this taps the first.
        app.onAllNodesWithText("Galería")[0].performClick()
        app.returnGalleryPhoto()
        app.waitUntil(10_000) { app.query("SELECT category FROM photos WHERE ownerId = ?", orderId).size == 2 }
        val photos = app.query("SELECT category, localPath FROM photos WHERE ownerId = ? ORDER BY category", orderId)
        // Sorted by category, DESPUÉS comes before DURANTE.
        assertEquals(listOf("DESPUÉS", "DURANTE"), photos.map { it[0] })
        assertTrue(photos.all { File(it[1]!!).length() > 0 })
        app.onNodeWithText("Evidencia fotográfica agregada correctamente.").assertExists()
    }

    @Test fun appliesADiscount() {
        addService("Afinación", "200")
        app.type("Descuento", "50")
        app.tap("Aplicar descuento")
        app.waitForText("Descuento: -\$50.00")
        // 200.00 of service minus the 50.00 discount.
        app.onNodeWithText("TOTAL \$150.00").assertExists()
        assertEquals(50.0, order().discount, 0.0)
    }

    @Test fun chargesAndDelivers() {
        addService("Afinación", "200")
        app.pick("Método de pago", "TARJETA")
        app.sign()
        app.tap("Cobrar y entregar")
        app.waitForText("Estado: Entregada")
        val delivered = order()
        // Charging stores the chosen TARJETA method and marks the order both paid and delivered.
        assertEquals(listOf("DELIVERED", "PAID", "TARJETA"), listOf(delivered.status, delivered.paymentStatus, delivered.paymentMethod))
        assertTrue(File(delivered.deliverySignaturePath).isFile)
        assertNotNull(delivered.deliveredAt)
        val payment = app.query("SELECT amount, method FROM payments WHERE workOrderId = ?", orderId).single()
        // One payment row holds the full 200.00. The amount comes back as text and is parsed.
        assertEquals(200.0 to "TARJETA", payment[0]!!.toDouble() to payment[1])
        // After delivery the button reads Orden entregada and is disabled.
        app.onNodeWithText("Orden entregada").assertIsNotEnabled()
    }

    @Test fun sharesTheServiceNote() {
        addStockPart("2")
        app.waitForText("2 x Balata")
        addService("Afinación", "200")
        app.type("Descuento", "100")
        app.tap("Aplicar descuento")
        app.waitForText("Descuento: -\$100.00")
        app.sign()
        app.tap("Cobrar y entregar")
        app.waitForText("Estado: Entregada")
        app.tap("Generar / enviar nota por WhatsApp")
        app.waitForText("Nota profesional generada y lista para enviar por WhatsApp.")
        val (text, _) = pdfText(File(app.activity.filesDir, "pdf/entrega_OT-0001.pdf"))
        // 300.00 of parts plus 200.00 of service, less the 100.00 discount, gives 400.00. No
        // payment method was picked, so the note prints Efectivo.
        listOf(
            "Taller Ruiz", "Orden: OT-0001", "2 x Balata — \$300.00", "Afinación — \$200.00", "Descuento: -\$100.00",
            "TOTAL A PAGAR: \$400.00", "Estado: PAGADO", "Método: Efectivo", "Firma de conformidad de entrega",
        ).forEach { assertTrue(it, text.contains(it)) }
        val share = app.startedActivities().single { it.action == Intent.ACTION_SEND }
        // The share goes to the customer's WhatsApp number rather than the phone.
        assertEquals("525587654321@s.whatsapp.net", share.getStringExtra("jid"))
        // The message text repeats the 400.00 total.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("*TOTAL: \$400.00*"))
    }
}
