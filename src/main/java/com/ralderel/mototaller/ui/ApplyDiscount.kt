/*
 * Parses the discount field, saves it onto the work order through the view model's repository,
 * posts a confirmation notice and reloads all repair-screen state. The applying flag is cleared
 * however this ends.
 */
package com.ralderel.mototaller.ui

import androidx.compose.runtime.MutableState

import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkOrderPartEntity
import com.ralderel.mototaller.data.WorkOrderServiceEntity

internal suspend fun applyDiscount(
    vm: WorkshopViewModel,
    o: WorkOrderEntity,
    discountText: MutableState<String>,
    actionNotice: MutableState<String>,
    orderId: String,
    order: MutableState<WorkOrderEntity?>,
    reception: MutableState<ReceptionEntity?>,
    bike: MutableState<MotorcycleEntity?>,
    orderParts: MutableState<List<WorkOrderPartEntity>>,
    services: MutableState<List<WorkOrderServiceEntity>>,
    diagnostic: MutableState<String>,
    applyingDiscount: MutableState<Boolean>
) {
    try {
        // Unlike at delivery, text that does not parse (blank or "abc") becomes 0.0, which clears
        // any stored discount.
        val discountAmount = discountText.value.toDoubleOrNull() ?: 0.0

        vm.repo.updateOrder(
            o.copy(discount = discountAmount)
        )

        actionNotice.value = "Descuento aplicado correctamente."
        reloadRepairScreen(vm, orderId, order, reception, bike, orderParts, services, diagnostic, discountText)
    } finally {
        // Runs even if the update or reload throws, so the caller's busy flag never stays set. The
        // exception still propagates.
        applyingDiscount.value = false
    }
}
