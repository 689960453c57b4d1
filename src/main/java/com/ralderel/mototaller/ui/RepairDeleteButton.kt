/*
 * Renders the delete button for one part charge of a work order. A click sets deletingCharge and
 * removes the part through the repository. It then sets a notice, reloads the order's screen state
 * into the shared holders and clears partToDelete. The finally block resets the flag whatever the
 * outcome.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkOrderPartEntity
import com.ralderel.mototaller.data.WorkOrderServiceEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RepairDeleteButton(
    private val scope: CoroutineScope,
    private val vm: WorkshopViewModel,
    private val item: WorkOrderPartEntity,
    private val orderId: String,
    private val deletingCharge: MutableState<Boolean>,
    private val actionNotice: MutableState<String>,
    private val order: MutableState<WorkOrderEntity?>,
    private val reception: MutableState<ReceptionEntity?>,
    private val bike: MutableState<MotorcycleEntity?>,
    private val orderParts: MutableState<List<WorkOrderPartEntity>>,
    private val services: MutableState<List<WorkOrderServiceEntity>>,
    private val diagnostic: MutableState<String>,
    private val discountText: MutableState<String>,
    private val partToDelete: MutableState<WorkOrderPartEntity?>,
) {
    @Composable
    fun Content() {
        val actionIsBusy = deletingCharge.value
        // Clicks while deletingCharge is true are ignored. The lambda is remembered per scope,
        // view model, item and order id.
        val action = remember(scope, vm, item, orderId) { { if (!deletingCharge.value) {
            deletingCharge.value = true
            scope.launch {
                // The notice wording depends on item.external. An external part only leaves the
                // breakdown, while any other part's text says its stock went back to inventory.
                try { vm.repo.removeOrderPart(item); actionNotice.value = if (item.external) "Refacción externa eliminada del desglose." else "Refacción eliminada y existencia devuelta al inventario."
                    // If removal or reload throws, the notice and partToDelete stay unchanged, but
                    // finally still clears the busy flag.
                    reloadRepairScreen(vm, orderId, order, reception, bike, orderParts, services, diagnostic, discountText); partToDelete.value = null } finally { deletingCharge.value = false }
            }
        } } }
        BusyButton("Eliminar", actionIsBusy, action, modifier = Modifier.widthIn(min = 140.dp))
    }
}
