/*
 * Declares the Room rows for customers, the motorcycle catalogue and ownership, inventory parts,
 * receptions, work orders with their part and service lines, photos, payments and the single
 * settings row. Every id except the settings id is a random UUID string filled in when the object
 * is constructed. A caller therefore knows a row's id before inserting it and can link other rows
 * to it right away. Links between tables are plain id columns with no foreign keys declared, so
 * Room does not check them.
 */
package com.ralderel.mototaller.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * A default argument is evaluated on each construction, so every new entity gets its own id, while
 * copy() keeps the id of the original.
 */
private fun newId() = UUID.randomUUID().toString()

@Entity(tableName = "customers")
data class CustomerEntity(
    @PrimaryKey val id: String = newId(),
    val name: String,
    val phone: String,
    val whatsapp: String,
)

@Entity(tableName = "brands")
data class BrandEntity(@PrimaryKey val id: String = newId(), val name: String)

@Entity(tableName = "models")
data class ModelEntity(@PrimaryKey val id: String = newId(), val brandId: String, val name: String)

@Entity(tableName = "motorcycles")
data class MotorcycleEntity(
    @PrimaryKey val id: String = newId(),
    val customerId: String,
    val brandId: String,
    val modelId: String,
    val year: String,
    val color: String,
    val plate: String,
    val vin: String,
)

/**
 * stock is the unit count that the repository's addStockPart lowers and removeOrderPart restores;
 * buyPrice is copied into order lines as their unit purchase cost.
 */
@Entity(tableName = "parts")
data class PartEntity(
    @PrimaryKey val id: String = newId(),
    val code: String,
    val name: String,
    val stock: Int,
    val buyPrice: Double,
    val salePrice: Double,
)

/**
 * folio starts blank and is replaced with the next REC number by the repository's addReception.
 */
@Entity(tableName = "receptions")
data class ReceptionEntity(
    @PrimaryKey val id: String = newId(),
    val folio: String = "",
    val customerId: String,
    val motorcycleId: String,
    val receivedAt: Long,
    val mileage: Int,
    /** Percent, 0 to 100. */
    val fuelLevel: Int,
    val keysCount: Int,
    val reportedFault: String,
    val requestedWork: String,
    val conditionNotes: String,
    val receptionSignaturePath: String,
)

/** status: RECEIVED, REPAIR, WAITING_PART, READY or DELIVERED; paymentStatus is "PAID" once delivered. */
@Entity(tableName = "work_orders")
data class WorkOrderEntity(
    @PrimaryKey val id: String = newId(),
    val folio: String,
    val receptionId: String,
    val status: String = "RECEIVED",
    val diagnostic: String = "",
    val discount: Double = 0.0,
    val paymentStatus: String = "",
    val paymentMethod: String = "",
    val deliverySignaturePath: String = "",
    val deliveredAt: Long? = null,
)

/** partId is null for an external part, bought outside the inventory. */
@Entity(tableName = "work_order_parts")
data class WorkOrderPartEntity(
    @PrimaryKey val id: String = newId(),
    val workOrderId: String,
    val partId: String?,
    val description: String,
    val quantity: Int,
    val unitPurchaseCost: Double,
    val salePrice: Double,
    val external: Boolean,
)

@Entity(tableName = "work_order_services")
data class WorkOrderServiceEntity(
    @PrimaryKey val id: String = newId(),
    val workOrderId: String,
    val description: String,
    val price: Double,
)

/** ownerId is the id of the reception or of the work order the photo belongs to. */
@Entity(tableName = "photos")
data class PhotoEntity(
    @PrimaryKey val id: String = newId(),
    val ownerId: String,
    val category: String,
    val localPath: String,
)

/** A single row, id 1. */
@Entity(tableName = "settings")
data class SettingsEntity(
    @PrimaryKey val id: Int = 1,
    val workshopName: String = "",
    val address: String = "",
    val phone: String = "",
    val whatsapp: String = "",
    val warrantyText: String = "",
    val deliveryMessage: String = "",
)

/**
 * paidAt is filled by the repository with System.currentTimeMillis, milliseconds since the epoch.
 */
@Entity(tableName = "payments")
data class PaymentEntity(
    @PrimaryKey val id: String = newId(),
    val workOrderId: String,
    val amount: Double,
    val method: String,
    val paidAt: Long,
)
