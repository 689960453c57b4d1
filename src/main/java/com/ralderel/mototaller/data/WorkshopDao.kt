/*
 * Room data-access interface for every table. The Flow queries re-emit a fresh list whenever their
 * table changes, and the repository exposes them as streams. The suspend lookups return one row,
 * or null when no id matches, and the two counts feed folio numbering. Plain @Insert keeps Room's
 * default ABORT strategy, so inserting an id that already exists throws; only the settings save
 * replaces.
 */
package com.ralderel.mototaller.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface WorkshopDao {
    @Query("SELECT * FROM customers ORDER BY name")
    fun customers(): Flow<List<CustomerEntity>>

    @Query("SELECT * FROM brands ORDER BY name")
    fun brands(): Flow<List<BrandEntity>>

    @Query("SELECT * FROM models ORDER BY name")
    fun models(): Flow<List<ModelEntity>>

    @Query("SELECT * FROM motorcycles ORDER BY plate")
    fun motorcycles(): Flow<List<MotorcycleEntity>>

    @Query("SELECT * FROM parts ORDER BY name")
    fun parts(): Flow<List<PartEntity>>

    /**
     * Folios are text and sort as strings; four-digit zero padding makes that match numeric order,
     * so OT-0010 comes before OT-0009 in this descending list.
     */
    @Query("SELECT * FROM work_orders ORDER BY folio DESC")
    fun orders(): Flow<List<WorkOrderEntity>>

    @Query("SELECT * FROM receptions ORDER BY folio DESC")
    fun receptions(): Flow<List<ReceptionEntity>>

    /**
     * Emits null until the settings row is first saved; the repository maps that null to a blank
     * SettingsEntity.
     */
    @Query("SELECT * FROM settings WHERE id = 1")
    fun settings(): Flow<SettingsEntity?>

    @Query("SELECT * FROM settings WHERE id = 1")
    suspend fun settingsOnce(): SettingsEntity?

    @Query("SELECT * FROM work_orders WHERE id = :id")
    suspend fun order(id: String): WorkOrderEntity?

    @Query("SELECT * FROM receptions WHERE id = :id")
    suspend fun reception(id: String): ReceptionEntity?

    @Query("SELECT * FROM motorcycles WHERE id = :id")
    suspend fun motorcycle(id: String): MotorcycleEntity?

    @Query("SELECT * FROM parts WHERE id = :id")
    suspend fun part(id: String): PartEntity?

    @Query("SELECT * FROM work_order_parts WHERE workOrderId = :orderId")
    suspend fun orderParts(orderId: String): List<WorkOrderPartEntity>

    @Query("SELECT * FROM work_order_services WHERE workOrderId = :orderId")
    suspend fun orderServices(orderId: String): List<WorkOrderServiceEntity>

    @Query("SELECT COUNT(*) FROM receptions")
    suspend fun receptionCount(): Int

    @Query("SELECT COUNT(*) FROM work_orders")
    suspend fun orderCount(): Int

    @Insert suspend fun insert(customer: CustomerEntity)
    @Insert suspend fun insert(brand: BrandEntity)
    @Insert suspend fun insert(model: ModelEntity)
    @Insert suspend fun insert(motorcycle: MotorcycleEntity)
    @Insert suspend fun insert(part: PartEntity)
    @Insert suspend fun insert(reception: ReceptionEntity)
    @Insert suspend fun insert(order: WorkOrderEntity)
    @Insert suspend fun insert(line: WorkOrderPartEntity)
    @Insert suspend fun insert(service: WorkOrderServiceEntity)
    /**
     * Inserts all given photos in one call; an empty list inserts nothing.
     */
    @Insert suspend fun insert(photos: List<PhotoEntity>)
    @Insert suspend fun insert(payment: PaymentEntity)

    /**
     * REPLACE overwrites the whole row with the same primary key, so every settings field is taken
     * from the argument.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(settings: SettingsEntity)

    /**
     * Updates match rows by primary key; an entity whose id has no row changes nothing.
     */
    @Update suspend fun update(order: WorkOrderEntity)
    @Update suspend fun update(part: PartEntity)

    @Delete suspend fun delete(line: WorkOrderPartEntity)
    @Delete suspend fun delete(service: WorkOrderServiceEntity)
}
