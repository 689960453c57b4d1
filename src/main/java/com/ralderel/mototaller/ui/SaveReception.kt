/*
 * The steps of saveReception run in a fixed order. The signature file is written while the draft
 * is built, the photos are linked to the draft's id, the reception is stored, and the stored
 * reception is used for the PDF and share title. onSaved runs only after every step has returned.
 * If any step throws, the form keeps what was typed, and the finally block still clears the saving
 * flag.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import com.ralderel.mototaller.data.BrandEntity
import com.ralderel.mototaller.data.CustomerEntity
import com.ralderel.mototaller.data.ModelEntity
import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.PhotoEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.util.PdfGenerator
import com.ralderel.mototaller.util.ShareUtils
import com.ralderel.mototaller.util.SignatureUtils

/**
 * Stores the reception with its work order and photos (category, path), builds its PDF and shares
 * it to the customer's WhatsApp number (the phone when that is blank), then calls onSaved.
 */
internal suspend fun saveReception(
    context: Context,
    strokes: SnapshotStateList<List<Offset>>,
    vm: WorkshopViewModel,
    customer: CustomerEntity,
    bike: MotorcycleEntity,
    photos: SnapshotStateList<Pair<String, String>>,
    onSaved: () -> Unit,
    km: MutableState<String>,
    fuel: MutableFloatState,
    keys: MutableState<String>,
    fault: MutableState<String>,
    requested: MutableState<String>,
    condition: MutableState<String>,
    brands: State<List<BrandEntity>>,
    models: State<List<ModelEntity>>,
    saving: MutableState<Boolean>,
) {
    try {
        // A blank or non-numeric mileage or key count becomes 0. The fuel level is truncated, so
        // 75.9 becomes 75. The signature path is "" when no strokes were drawn.
        val draft = ReceptionEntity(
            customerId = customer.id,
            motorcycleId = bike.id,
            receivedAt = System.currentTimeMillis(),
            mileage = km.value.trim().toIntOrNull() ?: 0,
            fuelLevel = fuel.floatValue.toInt(),
            keysCount = keys.value.trim().toIntOrNull() ?: 0,
            reportedFault = fault.value.trim(),
            requestedWork = requested.value.trim(),
            conditionNotes = condition.value.trim(),
            receptionSignaturePath = SignatureUtils.save(context, strokes, "recepcion"),
        )
        // Photos point at draft.id, an id the draft already has before anything is stored.
        val photoEntities = photos.map { (category, path) -> PhotoEntity(ownerId = draft.id, category = category, localPath = path) }
        // The returned reception, not the draft, supplies the folio in the share title below.
        val reception = vm.repo.addReception(draft, photoEntities)
        // The brand and model names are looked up by id in the lists already loaded, and each is
        // blank when not found.
        val file = PdfGenerator.reception(
            context,
            vm.repo.settingsOnce(),
            reception,
            customer,
            bike,
            brands.value.find { it.id == bike.brandId }?.name.orEmpty(),
            models.value.find { it.id == bike.modelId }?.name.orEmpty(),
            photoEntities,
        )
        // A blank WhatsApp number, including one of only spaces, falls back to the phone number.
        ShareUtils.sharePdf(context, file, "Constancia de recepción ${reception.folio}", customer.whatsapp.ifBlank { customer.phone })
        onSaved()
    } finally {
        saving.value = false
    }
}
