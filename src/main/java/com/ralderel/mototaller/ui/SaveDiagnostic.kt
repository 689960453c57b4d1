/*
 * Saves the text currently in diagnosticState as the order's diagnostic and sets status REPAIR in
 * one updateOrder call, then reloads the repair screen's states. Both fields go into a single copy
 * of the passed-in order, so every other stored field comes from that snapshot.
 */
package com.ralderel.mototaller.ui

import androidx.compose.runtime.MutableState
import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkOrderPartEntity
import com.ralderel.mototaller.data.WorkOrderServiceEntity

internal suspend fun saveDiagnostic(
    vm: WorkshopViewModel,
    order: WorkOrderEntity,
    diagnosticState: MutableState<String>,
    actionNoticeState: MutableState<String>,
    orderId: String,
    orderState: MutableState<WorkOrderEntity?>,
    receptionState: MutableState<ReceptionEntity?>,
    bikeState: MutableState<MotorcycleEntity?>,
    orderPartsState: MutableState<List<WorkOrderPartEntity>>,
    servicesState: MutableState<List<WorkOrderServiceEntity>>,
    discountTextState: MutableState<String>,
    savingDiagnosticState: MutableState<Boolean>,
) {
    // Exceptions from the update or reload are not caught. Finally clears savingDiagnosticState on
    // success, failure or coroutine cancellation. No notice is set if updateOrder throws.
    try {
        vm.repo.updateOrder(
            order.copy(
                diagnostic = diagnosticState.value,
                status = "REPAIR"
            )
        )

        // Con el diagnóstico guardado, la orden pasa al estado REPAIR.
        actionNoticeState.value = "Diagnóstico guardado y orden actualizada a En reparación."
        // The reload follows the write, so it reads the saved diagnostic and status.
        // diagnosticState is handed to it along with the other holders.
        reloadRepairScreen(
            vm = vm,
            orderId = orderId,
            orderState = orderState,
            receptionState = receptionState,
            bikeState = bikeState,
            orderPartsState = orderPartsState,
            servicesState = servicesState,
            diagnosticState = diagnosticState,
            discountTextState = discountTextState
        )
    } finally {
        savingDiagnosticState.value = false
    }
}
