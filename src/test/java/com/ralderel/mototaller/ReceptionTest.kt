/*
 * Drives the reception tab through Compose on Robolectric, from picking a seeded customer and
 * motorcycle to saving. It then checks what the save produced: the reception row, the work order
 * opened with it, the photo rows and files, the PDF text and the WhatsApp share intent. Camera and
 * gallery results are fed back through the TestSupport helpers. A second test checks that a
 * customer with no motorcycle cannot be saved.
 */
package com.ralderel.mototaller

import android.Manifest
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.ralderel.mototaller.data.MotorcycleEntity
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h4000dp")
class ReceptionTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Before fun catalog() {
        // Photos go through FileProvider, whose cached roots would otherwise point at an earlier
        // test's files directory.
        clearFileProviderCache()
        app.db {
        val ana = app.repo.addCustomer("Ana López", "5512345678", "5587654321")
        val brand = app.repo.addBrand("Italika")
        val model = app.repo.addModel(brand.id, "FT150")
        app.repo.addMotorcycle(MotorcycleEntity(customerId = ana.id, brandId = brand.id, modelId = model.id, year = "2020", color = "Rojo", plate = "ABC-12", vin = "V1"))
            app.repo.addCustomer("Beto Ruiz", "5599990000", "")
        }
    }

    @Test fun receivesAMotorcycle() {
        app.openTab("Recepción")
        app.pick("Cliente", "Ana López")
        app.pick("Motocicleta", "Italika FT150 · ABC-12")
        app.type("Kilometraje", "12000")
        // The fuel slider is the one node with a SetProgress action; onNode fails unless exactly
        // one matches. The slider is set to 75.
        app.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(75f) }
        app.onNodeWithText("Número de llaves").performTextReplacement("2")
        app.type("Falla reportada", "No enciende")
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.CAMERA)
        app.tap("Cámara")
        app.returnCameraPhoto()
        // Set between the two photos; the saved categories checked below are General and Tablero.
        app.onNodeWithText("Categoría (frente, llaves, daño, etc.)").performTextReplacement("Tablero")
        app.tap("Galería")
        app.returnGalleryPhoto()
        app.waitForText("Fotos agregadas: 2")
        app.sign()
        app.tap("Guardar recepción y generar PDF")
        // The form clears for the next reception once it is saved.
        app.waitForText("Fotos agregadas: 0")

        val reception = app.db { app.repo.receptions.first() }.single()
        assertEquals(listOf("REC-0001", "12000", "75", "2"), listOf(reception.folio, "${reception.mileage}", "${reception.fuelLevel}", "${reception.keysCount}"))
        assertTrue(File(reception.receptionSignaturePath).isFile)
        val order = app.db { app.repo.orders.first() }.single()
        // Saving also opens work order OT-0001 in RECEIVED status, tied to the reception.
        assertEquals(listOf("OT-0001", "RECEIVED", reception.id), listOf(order.folio, order.status, order.receptionId))
        val photos = app.query("SELECT category, localPath FROM photos WHERE ownerId = ? ORDER BY category", reception.id)
        assertEquals(listOf("General", "Tablero"), photos.map { it[0] })
        assertTrue(photos.all { File(it[1]!!).length() > 0 })

        val (text, _) = pdfText(File(app.activity.filesDir, "pdf/recepcion_REC-0001.pdf"))
        listOf("Folio: REC-0001", "Cliente: Ana López", "Moto: Italika FT150 2020", "Km: 12000", "Combustible: 75%", "No enciende", "Evidencias fotográficas: 2", "Tablero")
            .forEach { assertTrue(it, text.contains(it)) }

        // single fails unless the save started exactly one send intent.
        val share = app.startedActivities().single { it.action == Intent.ACTION_SEND }
        assertEquals("application/pdf", share.type)
        // Built from the WhatsApp number rather than the phone, with 52 put in front.
        assertEquals("525587654321@s.whatsapp.net", share.getStringExtra("jid"))
        assertTrue(share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString().endsWith("recepcion_REC-0001.pdf"))
    }

    @Test fun saveStaysOffWithoutAMotorcycle() {
        app.openTab("Recepción")
        app.pick("Cliente", "Beto Ruiz")
        // Beto has a customer record but no motorcycle, so the save button stays disabled.
        app.onNodeWithText("Guardar recepción y generar PDF").assertIsNotEnabled()
    }
}
