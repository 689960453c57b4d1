/*
 * Runs WorkshopRepository against an in-memory Room database, with no UI. receive() creates a
 * customer and a reception and returns the work order that addReception opened. The tests then
 * check stock movements, line contents, folio numbering and payment rows. They read back through
 * the repository or, for payments, through the raw database.
 */
package com.ralderel.mototaller

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ralderel.mototaller.data.PartEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkshopDatabase
import com.ralderel.mototaller.data.WorkshopRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    /**
     * A fresh in-memory database for each test instance, closed again in close().
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), WorkshopDatabase::class.java).build()
    private val repo = WorkshopRepository(db)

    @After fun close() = db.close()

    private suspend fun receive(): WorkOrderEntity {
        val customer = repo.addCustomer("Ana", "5512345678", "")
        val reception = repo.addReception(
            ReceptionEntity(customerId = customer.id, motorcycleId = "m", receivedAt = 0, mileage = 0, fuelLevel = 50, keysCount = 1,
                reportedFault = "", requestedWork = "", conditionNotes = "", receptionSignaturePath = ""),
            emptyList(),
        )
        // Matched by receptionId, since a test may call receive more than once.
        return repo.orders.first().single { it.receptionId == reception.id }
    }

    private suspend fun stockOf(id: String) = repo.parts.first().single { it.id == id }.stock

    @Test fun stockPartLowersStockAndAShortStockIsRefused() = runBlocking {
        val order = receive()
        val part = PartEntity(code = "B1", name = "Balata", stock = 3, buyPrice = 80.0, salePrice = 150.0)
        repo.addPart(part)
        // Takes 2 of the 3 in stock, leaving 1.
        repo.addStockPart(order.id, part.id, 2, 150.0)
        assertEquals(1, stockOf(part.id))
        val line = repo.orderParts(order.id).single()
        assertEquals("Balata", line.description)
        // The line copies the part's name and its buy price, 80.00, rather than the 150.00 sale
        // price.
        assertEquals(80.0, line.unitPurchaseCost, 0.0)

        // A second request for 2 exceeds the 1 left. The refusal's message is checked, and neither
        // stock nor lines change.
        val refused = runCatching { repo.addStockPart(order.id, part.id, 2, 150.0) }.exceptionOrNull()
        assertTrue(refused?.message.orEmpty().contains("Existencia insuficiente"))
        assertEquals(1, stockOf(part.id))
        assertEquals(1, repo.orderParts(order.id).size)
    }

    @Test fun removingALineReturnsStockForAnInventoryPartOnly() = runBlocking {
        val order = receive()
        val part = PartEntity(code = "C1", name = "Cadena", stock = 5, buyPrice = 200.0, salePrice = 350.0)
        repo.addPart(part)
        repo.addStockPart(order.id, part.id, 3, 350.0)
        repo.addExternalPart(order.id, "Faro", 1, 90.0, 150.0)
        val (stockLine, externalLine) = repo.orderParts(order.id).partition { !it.external }
        // Removing the external line leaves stock at 5 - 3 = 2; removing the stock line then
        // returns its 3.
        repo.removeOrderPart(externalLine.single())
        assertEquals(2, stockOf(part.id))
        repo.removeOrderPart(stockLine.single())
        assertEquals(5, stockOf(part.id))
        assertTrue(repo.orderParts(order.id).isEmpty())
    }

    @Test fun foliosAreSequential() = runBlocking {
        receive()
        receive()
        // Lists come newest first.
        assertEquals(listOf("REC-0002", "REC-0001"), repo.receptions.first().map { it.folio })
        assertEquals(listOf("OT-0002", "OT-0001"), repo.orders.first().map { it.folio })
        assertTrue(repo.orders.first().all { it.status == "RECEIVED" })
    }

    @Test fun payRecordsTheAmount() = runBlocking {
        val order = receive()
        repo.pay(order.id, 450.5, "TARJETA")
        // Read straight from the payments table through Room's open helper.
        db.openHelper.readableDatabase.query("SELECT amount, method FROM payments WHERE workOrderId = ?", arrayOf(order.id)).use {
            assertTrue(it.moveToFirst())
            assertEquals(450.5, it.getDouble(0), 0.0)
            assertEquals("TARJETA", it.getString(1))
        }
    }
}
