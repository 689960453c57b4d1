package com.ralderel.mototaller.ui

import androidx.compose.runtime.MutableState
import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkOrderPartEntity
import com.ralderel.mototaller.data.WorkOrderServiceEntity

/**
 * Reads the order, its reception, motorcycle, parts and services again and sets every repair
 * screen state; the diagnostic and discount texts come from the order (a zero discount is blank).
 */
internal suspend fun reloadRepairScreen(
    vm: WorkshopViewModel,
    orderId: String,
    orderState: MutableState<WorkOrderEntity?>,
    receptionState: MutableState<ReceptionEntity?>,
    bikeState: MutableState<MotorcycleEntity?>,
    orderPartsState: MutableState<List<WorkOrderPartEntity>>,
    servicesState: MutableState<List<WorkOrderServiceEntity>>,
    diagnosticState: MutableState<String>,
    discountTextState: MutableState<String>,
) {
    val order = vm.repo.order(orderId)
    val reception = order?.let { vm.repo.reception(it.receptionId) }
    bikeState.value = reception?.let { vm.repo.motorcycle(it.motorcycleId) }
    orderPartsState.value = vm.repo.orderParts(orderId)
    servicesState.value = vm.repo.orderServices(orderId)
    diagnosticState.value = order?.diagnostic.orEmpty()
    discountTextState.value = order?.discount?.takeIf { it != 0.0 }?.toString().orEmpty()
    receptionState.value = reception
    orderState.value = order
}
