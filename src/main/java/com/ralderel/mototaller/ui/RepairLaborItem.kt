/*
 * Shows the labor and service section of a work order as one lazy list item by wrapping
 * ServiceSectionContent in a titled Section. It passes along the coroutine scope, the view model,
 * the order id and the caller-owned MutableState values for form input and loaded order data.
 * Because these are shared states, changes made by the content are seen by the caller.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkOrderPartEntity
import com.ralderel.mototaller.data.WorkOrderServiceEntity
import kotlinx.coroutines.CoroutineScope

/**
 * Fields are passed positionally in declaration order. Several share the type
 * MutableState<String>, so reordering them here or in ServiceSectionContent would still compile
 * but mix up the values.
 */
internal class RepairLaborItem(
    private val scope: CoroutineScope,
    private val vm: WorkshopViewModel,
    private val workOrder: WorkOrderEntity,
    private val orderId: String,
    private val svc: MutableState<String>,
    private val addingService: MutableState<Boolean>,
    private val svcPrice: MutableState<String>,
    private val actionNotice: MutableState<String>,
    private val order: MutableState<WorkOrderEntity?>,
    private val reception: MutableState<ReceptionEntity?>,
    private val bike: MutableState<MotorcycleEntity?>,
    private val orderParts: MutableState<List<WorkOrderPartEntity>>,
    private val services: MutableState<List<WorkOrderServiceEntity>>,
    private val diagnostic: MutableState<String>,
    private val discountText: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Section("Mano de obra / servicio", null) {
            // ServiceSectionContent is constructed and immediately invoked with this, the Section
            // lambda's receiver, so each recomposition creates a new instance.
            ServiceSectionContent(scope, vm, workOrder, orderId, svc, addingService, svcPrice, actionNotice, order, reception, bike, orderParts, services, diagnostic, discountText)(this)
        }
    }
}
