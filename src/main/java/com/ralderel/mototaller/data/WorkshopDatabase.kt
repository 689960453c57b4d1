/*
 * Room database over the twelve entity tables at schema version 1, with no exported schema file;
 * dao() returns the one DAO through which the repository does all its work.
 */
package com.ralderel.mototaller.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        CustomerEntity::class, BrandEntity::class, ModelEntity::class, MotorcycleEntity::class,
        PartEntity::class, ReceptionEntity::class, WorkOrderEntity::class, WorkOrderPartEntity::class,
        WorkOrderServiceEntity::class, PhotoEntity::class, SettingsEntity::class, PaymentEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class WorkshopDatabase : RoomDatabase() {
    abstract fun dao(): WorkshopDao
}
