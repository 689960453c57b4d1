/*
 * Records a photo file as evidence on a work order, then sets the on-screen confirmation message.
 */
package com.ralderel.mototaller.ui

import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun addRepairTakenPhoto(vm: WorkshopViewModel, orderId: String, f: File, repairCategory: MutableState<String>, actionNotice: MutableState<String>) {
    // The repair category is read only now, so a later change in the picker does not affect this
    // stored photo.
    vm.repo.addRepairPhoto(orderId, repairCategory.value, f.absolutePath)
    actionNotice.value = "Evidencia fotográfica agregada correctamente."
}
