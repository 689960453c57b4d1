/*
 * Attaches a photo file to a work order through the repository, then posts a confirmation notice.
 */
package com.ralderel.mototaller.ui

import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun addRepairGalleryPhoto(vm: WorkshopViewModel, orderId: String, f: File, repairCategory: MutableState<String>, actionNotice: MutableState<String>) {
    // The absolute path is stored under the category selected at call time; if this call throws,
    // no notice is set.
    vm.repo.addRepairPhoto(orderId, repairCategory.value, f.absolutePath)
    actionNotice.value = "Evidencia fotográfica agregada correctamente."
}
