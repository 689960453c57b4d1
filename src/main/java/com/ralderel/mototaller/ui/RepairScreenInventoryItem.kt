/*
 * Renders one lazy-list item: a section headed with the inventory-part title whose body comes
 * entirely from RepairScreenAddPartSection. This class keeps no state and makes no decisions of
 * its own. It passes the same state objects, scope and view model on unchanged, so anything the
 * inner section does to them is shared with the caller.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.PartEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkOrderPartEntity
import com.ralderel.mototaller.data.WorkOrderServiceEntity
import kotlinx.coroutines.CoroutineScope

/**
 * The constructor parameters match the inner section's parameters one for one. Here the view model
 * is called `viewModel`, but the inner section receives it as `vm`.
 */
internal class RepairScreenInventoryItem(private val scope: CoroutineScope, private val viewModel: WorkshopViewModel, private val workOrder: WorkOrderEntity, private val orderId: String, private val stock: State<List<PartEntity>>, private val selectedPart: MutableState<PartEntity?>, private val sale: MutableState<String>, private val qty: MutableState<String>, private val addingStock: MutableState<Boolean>, private val actionNotice: MutableState<String>, private val order: MutableState<WorkOrderEntity?>, private val reception: MutableState<ReceptionEntity?>, private val bike: MutableState<MotorcycleEntity?>, private val orderParts: MutableState<List<WorkOrderPartEntity>>, private val services: MutableState<List<WorkOrderServiceEntity>>, private val diagnostic: MutableState<String>, private val discountText: MutableState<String>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The section title is fixed text. Only the body below depends on the passed-in state.
        Section(
            title = "Refacción de inventario"
        ) {
            // The section is built anew on each recomposition. Because it holds only references to
            // the caller's state, no form input is lost when that happens.
            with(RepairScreenAddPartSection(
                scope = scope,
                vm = viewModel,
                workOrder = workOrder,
                orderId = orderId,
                stock = stock,
                selectedPart = selectedPart,
                sale = sale,
                qty = qty,
                addingStock = addingStock,
                actionNotice = actionNotice,
                order = order,
                reception = reception,
                bike = bike,
                orderParts = orderParts,
                services = services,
                diagnostic = diagnostic,
                discountText = discountText
            )) { Content() }
        }
    }
}
