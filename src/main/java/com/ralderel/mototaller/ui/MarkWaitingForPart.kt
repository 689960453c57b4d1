/*
 * Moves a work order to WAITING_PART, then reloads the order, reception, bike, parts, services,
 * diagnostic and discount holders so the screen shows the stored record. Only status changes on
 * the copy of order, and the other fields are written back as that snapshot holds them.
 */
package com.ralderel.mototaller.ui

import androidx.compose.runtime.MutableState
import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkOrderPartEntity
import com.ralderel.mototaller.data.WorkOrderServiceEntity

internal suspend fun markWaitingForPart(
    vm: WorkshopViewModel,
    order: WorkOrderEntity,
    actionNoticeState: MutableState<String>,
    orderId: String,
    orderState: MutableState<WorkOrderEntity?>,
    receptionState: MutableState<ReceptionEntity?>,
    bikeState: MutableState<MotorcycleEntity?>,
    orderPartsState: MutableState<List<WorkOrderPartEntity>>,
    servicesState: MutableState<List<WorkOrderServiceEntity>>,
    diagnosticState: MutableState<String>,
    discountTextState: MutableState<String>,
    updatingStatusState: MutableState<Boolean>,
) {
    // If updateOrder throws, neither notice nor reload happens and the exception propagates, but
    // finally still resets updatingStatusState, including on cancellation.
    try {
        vm.repo.updateOrder(
            order.copy(
                status = "WAITING_PART"
            )
        )
        actionNoticeState.value = "Estado actualizado: esperando refacción."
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
        updatingStatusState.value = false
    }
}
