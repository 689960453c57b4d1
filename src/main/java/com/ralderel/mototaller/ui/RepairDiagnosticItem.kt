/*
 * Renders one lazy-list item for a workshop order: an editable diagnostic field and three buttons
 * that move the order forward. Each button runs a remembered click lambda that checks a busy flag,
 * sets it, and launches a suspend helper on the given coroutine scope. The lambda passes the view
 * model, the order and every screen-state holder to that helper. The diagnostic save has its own
 * busy flag, while both status changes share updatingStatusState.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkOrderPartEntity
import com.ralderel.mototaller.data.WorkOrderServiceEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Item content for a lazy list, invoked with the item's LazyItemScope as the other items are,
 * and all screen state comes in as MutableState so every action writes back to the shared holders.
 */
internal class RepairDiagnosticItem(
    private val scope: CoroutineScope,
    private val vm: WorkshopViewModel,
    private val workOrder: WorkOrderEntity,
    private val orderId: String,
    private val diagnosticState: MutableState<String>,
    private val savingDiagnosticState: MutableState<Boolean>,
    private val actionNoticeState: MutableState<String>,
    private val orderState: MutableState<WorkOrderEntity?>,
    private val receptionState: MutableState<ReceptionEntity?>,
    private val bikeState: MutableState<MotorcycleEntity?>,
    private val orderPartsState: MutableState<List<WorkOrderPartEntity>>,
    private val servicesState: MutableState<List<WorkOrderServiceEntity>>,
    private val discountTextState: MutableState<String>,
    private val updatingStatusState: MutableState<Boolean>,
) {

    /**
     * The LazyItemScope argument lets the caller invoke this object like any other item block. The
     * body reads state through .value, so Compose recomposes it whenever one of those holders
     * changes.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Diagnostico + acciones de estado
        Section(title = "Diagnóstico y estado") {
            // The field is disabled while savingDiagnosticState is true, so the text can't be
            // edited during the save it is part of.
            LabeledField(
                label = "Diagnóstico",
                value = diagnosticState.value,
                onValueChange = { diagnosticState.value = it },
                singleLine = false,
                enabled = !savingDiagnosticState.value,
            )
            // The lambda is rebuilt only when scope, vm, workOrder or orderId change. State
            // holders are not keys because the lambda reads their .value when it is tapped, not
            // when it is built.
            val saveAndRepair = remember(scope, vm, workOrder, orderId) {
                {
                    if (!savingDiagnosticState.value) {
                        // The flag is set before launch, so a second tap that arrives before the
                        // coroutine starts finds it true and does nothing.
                        savingDiagnosticState.value = true
                        scope.launch {
                            // Arguments are positional and the order differs between helpers: here
                            // diagnosticState comes third, while the status helpers take it after
                            // servicesState.
                            saveDiagnostic(
                                vm,
                                workOrder,
                                diagnosticState,
                                actionNoticeState,
                                orderId,
                                orderState,
                                receptionState,
                                bikeState,
                                orderPartsState,
                                servicesState,
                                discountTextState,
                                savingDiagnosticState,
                            )
                        }
                    }
                    // The explicit Unit fixes the lambda's type as () -> Unit, whatever the if
                    // expression evaluates to.
                    Unit
                }
            }
            BusyButton("Guardar diagnóstico / En reparación", savingDiagnosticState.value, saveAndRepair)
            // This lambda uses the same guard as the save action, but it checks
            // updatingStatusState, so a status change can start while a diagnostic save is still
            // running.
            val waitingParts = remember(scope, vm, workOrder, orderId) {
                {
                    if (!updatingStatusState.value) {
                        updatingStatusState.value = true
                        scope.launch {
                            markWaitingForPart(
                                vm,
                                workOrder,
                                actionNoticeState,
                                orderId,
                                orderState,
                                receptionState,
                                bikeState,
                                orderPartsState,
                                servicesState,
                                diagnosticState,
                                discountTextState,
                                updatingStatusState,
                            )
                        }
                    }
                    Unit
                }
            }
            // Both status buttons show busy from the same flag, so tapping "Esperando refacción"
            // also blocks "Marcar lista para entrega" until the flag is cleared.
            BusyButton("Esperando refacción", updatingStatusState.value, waitingParts)
            val readyForDelivery = remember(scope, vm, workOrder, orderId) {
                {
                    if (!updatingStatusState.value) {
                        updatingStatusState.value = true
                        scope.launch {
                            // This call takes the same arguments in the same order as
                            // markWaitingForPart, so the two calls can be kept in sync when a
                            // parameter changes.
                            markReadyForPickup(
                                vm,
                                workOrder,
                                actionNoticeState,
                                orderId,
                                orderState,
                                receptionState,
                                bikeState,
                                orderPartsState,
                                servicesState,
                                diagnosticState,
                                discountTextState,
                                updatingStatusState,
                            )
                        }
                    }
                    Unit
                }
            }
            // This is the last control in the Section, so the buttons appear in order below the
            // diagnostic field.
            BusyButton("Marcar lista para entrega", updatingStatusState.value, readyForDelivery)
        }
    }
}
