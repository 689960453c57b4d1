/*
 * Builds, without running it, a suspend action that saves a motorcycle for the chosen owner, brand
 * and model; the caller launches it after setting savingBike to true. The entity takes the three
 * selected ids and the trimmed text of year, color, plate and VIN.
 */
package com.ralderel.mototaller.ui

import androidx.compose.runtime.MutableState
import com.ralderel.mototaller.data.BrandEntity
import com.ralderel.mototaller.data.CustomerEntity
import com.ralderel.mototaller.data.ModelEntity
import com.ralderel.mototaller.data.MotorcycleEntity

/** Stores the motorcycle, then clears the text fields; the busy flag clears in every outcome. */
internal fun MotorcyclesSaveAction(
    vm: WorkshopViewModel,
    selectedOwner: CustomerEntity,
    selectedBrand: BrandEntity,
    selectedModel: ModelEntity,
    year: MutableState<String>,
    color: MutableState<String>,
    plate: MutableState<String>,
    vin: MutableState<String>,
    notice: MutableState<String>,
    savingBike: MutableState<Boolean>,
): suspend () -> Unit = {
    try {
        vm.repo.addMotorcycle(
            MotorcycleEntity(
                customerId = selectedOwner.id,
                brandId = selectedBrand.id,
                modelId = selectedModel.id,
                year = year.value.trim(),
                color = color.value.trim(),
                plate = plate.value.trim(),
                vin = vin.value.trim(),
            )
        )
        // Fields are cleared and the notice set only after the insert returns; if it throws, the
        // typed values stay and the exception propagates after the finally block.
        year.value = ""
        color.value = ""
        plate.value = ""
        vin.value = ""
        notice.value = "Motocicleta ${selectedBrand.name} ${selectedModel.name} registrada para ${selectedOwner.name}."
    } finally {
        savingBike.value = false
    }
}
