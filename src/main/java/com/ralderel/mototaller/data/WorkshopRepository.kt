/*
 * Sits between the ViewModel and the DAO, exposing the DAO's list streams as properties created
 * once and offering one write method per action. Writes that touch several rows run inside
 * db.withTransaction, so a thrown error rolls back every step. These are storing a reception with
 * its work order and photos, taking stock for an order line, and giving stock back when the line
 * is removed. Lookups pass straight through and return null when nothing matches.
 */
package com.ralderel.mototaller.data

import androidx.room.withTransaction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class WorkshopRepository(private val db: WorkshopDatabase) {
    private val dao = db.dao()

    val customers: Flow<List<CustomerEntity>> = dao.customers()
    val brands: Flow<List<BrandEntity>> = dao.brands()
    val models: Flow<List<ModelEntity>> = dao.models()
    val motorcycles: Flow<List<MotorcycleEntity>> = dao.motorcycles()
    val parts: Flow<List<PartEntity>> = dao.parts()
    val orders: Flow<List<WorkOrderEntity>> = dao.orders()
    val receptions: Flow<List<ReceptionEntity>> = dao.receptions()
    /** Default (blank) settings while none are saved. */
    val settings: Flow<SettingsEntity> = dao.settings().map { it ?: SettingsEntity() }

    /**
     * Returns the built entity so the caller has its generated id; unlike brands and models, these
     * values are stored untrimmed.
     */
    suspend fun addCustomer(name: String, phone: String, whatsapp: String): CustomerEntity =
        CustomerEntity(name = name, phone = phone, whatsapp = whatsapp).also { dao.insert(it) }

    /**
     * Trims the name first: "  Honda " is stored as "Honda".
     */
    suspend fun addBrand(name: String): BrandEntity = BrandEntity(name = name.trim()).also { dao.insert(it) }

    suspend fun addModel(brandId: String, name: String): ModelEntity =
        ModelEntity(brandId = brandId, name = name.trim()).also { dao.insert(it) }

    suspend fun addMotorcycle(motorcycle: MotorcycleEntity) = dao.insert(motorcycle)

    suspend fun addPart(part: PartEntity) = dao.insert(part)

    /**
     * copy(id = 1) makes any settings object land on the single row, which the REPLACE save then
     * overwrites.
     */
    suspend fun saveSettings(settings: SettingsEntity) = dao.save(settings.copy(id = 1))

    suspend fun settingsOnce(): SettingsEntity = dao.settingsOnce() ?: SettingsEntity()

    suspend fun order(id: String): WorkOrderEntity? = dao.order(id)

    suspend fun reception(id: String): ReceptionEntity? = dao.reception(id)

    suspend fun motorcycle(id: String): MotorcycleEntity? = dao.motorcycle(id)

    suspend fun orderParts(orderId: String): List<WorkOrderPartEntity> = dao.orderParts(orderId)

    suspend fun orderServices(orderId: String): List<WorkOrderServiceEntity> = dao.orderServices(orderId)

    suspend fun updateOrder(order: WorkOrderEntity) = dao.update(order)

    /**
     * Stores the reception with the next folio (REC-0001, REC-0002…), its work order (OT-0001…,
     * status RECEIVED) and its photos, all or nothing. Returns the stored reception.
     */
    suspend fun addReception(reception: ReceptionEntity, photos: List<PhotoEntity>): ReceptionEntity =
        db.withTransaction {
            // The folio comes from the row count read inside the transaction: with 11 receptions
            // stored, this one becomes REC-0012.
            val stored = reception.copy(folio = "REC-%04d".format(dao.receptionCount() + 1))
            dao.insert(stored)
            // The order's folio is counted separately from the receptions, and receptionId links
            // it to the reception just inserted; status takes its RECEIVED default.
            dao.insert(WorkOrderEntity(folio = "OT-%04d".format(dao.orderCount() + 1), receptionId = stored.id))
            dao.insert(photos)
            stored
        }

    /** Takes the part's name as description and lowers its stock; refuses a short stock. */
    suspend fun addStockPart(orderId: String, partId: String, quantity: Int, salePrice: Double) =
        db.withTransaction {
            // error throws IllegalStateException, which aborts the transaction and reaches the
            // caller with this Spanish message.
            val part = dao.part(partId) ?: error("La refacción ya no existe en el inventario.")
            // With 3 in stock, a request for 5 throws here; a request for exactly 3 passes and
            // leaves the stock at 0.
            check(part.stock >= quantity) {
                "Existencia insuficiente de ${part.name}: hay ${part.stock} y se piden $quantity."
            }
            // The stock update and the line insert share the transaction, so if the insert fails
            // the stock change is rolled back.
            dao.update(part.copy(stock = part.stock - quantity))
            // The line keeps the part's buyPrice at this moment as its unit cost, so later price
            // edits on the part do not change it.
            dao.insert(
                WorkOrderPartEntity(
                    workOrderId = orderId, partId = part.id, description = part.name, quantity = quantity,
                    unitPurchaseCost = part.buyPrice, salePrice = salePrice, external = false,
                )
            )
        }

    /** A part bought outside the shop: no stock changes. */
    suspend fun addExternalPart(
        workOrderId: String,
        description: String,
        quantity: Int = 1,
        unitPurchaseCost: Double,
        unitSalePrice: Double,
    ) = dao.insert(
        WorkOrderPartEntity(
            workOrderId = workOrderId, partId = null, description = description, quantity = quantity,
            unitPurchaseCost = unitPurchaseCost, salePrice = unitSalePrice, external = true,
        )
    )

    suspend fun addService(orderId: String, description: String, price: Double) =
        dao.insert(WorkOrderServiceEntity(workOrderId = orderId, description = description, price = price))

    /** An inventory line gives its quantity back to the part's stock; an external one does not. */
    suspend fun removeOrderPart(part: WorkOrderPartEntity) = db.withTransaction {
        dao.delete(part)
        // Null when the line is external, has no partId, or its part is gone from the inventory;
        // in each case the stock stays as it is. A line of 2 units on a part with 5 in stock
        // brings it to 7.
        val stockPart = part.partId?.takeUnless { part.external }?.let { dao.part(it) }
        if (stockPart != null) dao.update(stockPart.copy(stock = stockPart.stock + part.quantity))
    }

    suspend fun removeService(service: WorkOrderServiceEntity) = dao.delete(service)

    suspend fun addRepairPhoto(orderId: String, category: String, path: String) =
        dao.insert(listOf(PhotoEntity(ownerId = orderId, category = category, localPath = path)))

    /**
     * Only records the payment row; the order's paymentStatus is not touched here.
     */
    suspend fun pay(orderId: String, amount: Double, method: String) =
        dao.insert(PaymentEntity(workOrderId = orderId, amount = amount, method = method, paidAt = System.currentTimeMillis()))
}
