/*
 * Exercises the dashboard, customers, motorcycles, inventory and settings tabs. Each test seeds
 * what it needs through the repository, drives the screen with the TestSupport helpers, and reads
 * the result back from both the screen and the repository. Many waits poll the screen or the
 * database, because Room writes and flow updates land after the tap returns.
 */
package com.ralderel.mototaller

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.PartEntity
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The jobs of the dashboard, customers, motorcycles, inventory and settings tabs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h4000dp")
class ScreensTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /**
     * Two parts are registered, and one of them has zero stock.
     */
    @Test fun dashboardCountsPartsAndThoseWithoutStock() {
        app.db {
            app.repo.addPart(PartEntity(code = "A1", name = "Aceite", stock = 4, buyPrice = 90.0, salePrice = 140.0))
            app.repo.addPart(PartEntity(code = "B1", name = "Bujía", stock = 0, buyPrice = 30.0, salePrice = 60.0))
        }
        // The counts come from the database after the inserts, so the test waits for the screen to
        // catch up.
        app.waitForText("Refacciones registradas: 2")
        app.onNodeWithText("Sin existencia: 1").assertExists()
    }

    @Test fun registersACustomer() {
        app.openTab("Clientes")
        app.type("Nombre", "Ana López")
        app.type("Teléfono", "5512345678")
        app.type("WhatsApp", "5587654321")
        app.tap("Guardar cliente")
        app.waitForText("Clientes (1)")
        app.onNodeWithText("Tel: 5512345678 · WhatsApp: 5587654321").assertExists()
        // single fails unless exactly one customer was saved.
        val saved = app.db { app.repo.customers.first() }.single()
        assertEquals(listOf("Ana López", "5512345678", "5587654321"), listOf(saved.name, saved.phone, saved.whatsapp))
    }

    @Test fun aBlankNameSavesNoCustomer() {
        app.openTab("Clientes")
        app.type("Teléfono", "5512345678")
        app.onNodeWithText("Guardar cliente").assertIsNotEnabled()
        // Tapping the disabled button anyway must not store a customer. waitForIdle lets any save
        // settle before the check.
        app.tap("Guardar cliente")
        app.waitForIdle()
        assertTrue(app.db { app.repo.customers.first() }.isEmpty())
    }

    @Test fun searchesCustomersByNameOrPhone() {
        app.db {
            app.repo.addCustomer("Ana López", "5512345678", "")
            app.repo.addCustomer("Beto Ruiz", "5599990000", "")
        }
        app.openTab("Clientes")
        app.waitForText("Clientes (2)")
        // Uppercase ANA still finds Ana López, so the search ignores case.
        app.type("Buscar cliente", "ANA")
        app.waitForText("Clientes (1)")
        app.onNodeWithText("Beto Ruiz").assertDoesNotExist()
        // Replaces the query text; 9999 occurs only in Beto's phone, 5599990000.
        app.onNodeWithText("Buscar cliente").performTextReplacement("9999")
        app.waitForText("Beto Ruiz")
        app.onNodeWithText("Ana López").assertDoesNotExist()
    }

    @Test fun addsABrandAndAModelToTheCatalog() {
        app.openTab("Motos")
        app.type("Nueva marca", "Italika")
        app.tap("Agregar marca")
        app.waitForText("Marca para el nuevo modelo: Italika")
        app.type("Nuevo modelo", "FT150")
        app.tap("Agregar modelo")
        // The brand and model just added are chosen in the motorcycle form.
        app.waitForText("Modelo: FT150")
        app.onNodeWithText("Marca: Italika").assertExists()
        val brand = app.db { app.repo.brands.first() }.single()
        val model = app.db { app.repo.models.first() }.single()
        assertEquals("Italika" to "FT150", brand.name to model.name)
        // The model is stored under the brand chosen above.
        assertEquals(brand.id, model.brandId)
    }

    @Test fun registersAMotorcycleAndListsIt() {
        app.db {
            app.repo.addCustomer("Ana López", "5512345678", "")
            // addModel takes the id of the brand just added.
            app.repo.addModel(app.repo.addBrand("Italika").id, "FT150")
        }
        app.openTab("Motos")
        app.pick("Propietario", "Ana López")
        app.pick("Marca", "Italika")
        app.pick("Modelo", "FT150")
        app.type("Año", "2020")
        app.type("Color", "Rojo")
        app.type("Placas", "ABC-12")
        app.tap("Guardar motocicleta")
        app.waitForText("registrada para Ana López", substring = true)
        val bike = app.db { app.repo.motorcycles.first() }.single()
        assertEquals(listOf("2020", "Rojo", "ABC-12"), listOf(bike.year, bike.color, bike.plate))

        // The list of motorcycles stays hidden until the button below is tapped.
        app.onNodeWithText("Italika FT150 2020").assertDoesNotExist()
        app.tap("Ver todas las motos registradas")
        app.waitForText("Italika FT150 2020")
        app.onNodeWithText("Placas: ABC-12 · Propietario: Ana López").assertExists()
    }

    @Test fun addsAPartAndSearchesParts() {
        app.db { app.repo.addPart(PartEntity(code = "F9", name = "Filtro de aire", stock = 1, buyPrice = 50.0, salePrice = 95.0)) }
        app.openTab("Inventario")
        app.type("Código", "B7")
        app.type("Nombre", "Balata trasera")
        // Replacing rather than typing drops whatever the numeric field already shows.
        app.onNodeWithText("Existencia").performTextReplacement("6")
        app.onNodeWithText("Precio compra").performTextReplacement("80")
        app.onNodeWithText("Precio venta").performTextReplacement("150")
        app.tap("Guardar refacción")
        app.waitForText("Existencia: 6 · Venta: \$150.00")
        val part = app.db { app.repo.parts.first() }.single { it.code == "B7" }
        // stock is compared as a Double so that all three values fit one list.
        assertEquals(listOf(6.0, 80.0, 150.0), listOf(part.stock.toDouble(), part.buyPrice, part.salePrice))

        app.type("Buscar refacción", "f9")
        // Lowercase f9 matches code F9. The list updates after the typing, so the test waits for
        // B7 to drop out.
        app.waitUntil(5_000) { app.onAllNodesWithText("B7 · Balata trasera").fetchSemanticsNodes().isEmpty() }
        app.onNodeWithText("F9 · Filtro de aire").assertExists()
    }

    @Test fun savesTheWorkshopData() {
        app.openTab("Ajustes")
        app.type("Nombre", "Taller Ruiz")
        app.type("Dirección", "Av. Juárez 10")
        app.type("Texto de garantía", "30 días")
        app.tap("Guardar configuración")
        // Polls the database until the save lands, rather than waiting on the screen.
        app.waitUntil(10_000) { app.db { app.repo.settingsOnce() }.workshopName == "Taller Ruiz" }
        assertEquals("30 días", app.db { app.repo.settingsOnce() }.warrantyText)
    }
}
