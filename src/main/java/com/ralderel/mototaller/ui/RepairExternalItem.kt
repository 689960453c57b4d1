/*
 * Renders a form section for recording an externally sourced part on a work order, with a
 * description, a purchase cost and a customer sale price. Every state holder comes from the
 * caller, so the field text, the busy flag and the reloaded order data are shared with the rest of
 * the repair screen. A click sets the busy flag and saves the part through the view model's
 * repository in a coroutine. It then clears the inputs, posts a notice, reloads the screen and
 * lowers the flag in a finally block.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkOrderPartEntity
import com.ralderel.mototaller.data.WorkOrderServiceEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own; each MutableState belongs to the caller, and any write here is seen
 * by the other composables that read the same holder.
 */
class RepairExternalItem(
    private val scope: CoroutineScope,
    private val viewModel: WorkshopViewModel,
    private val workOrder: WorkOrderEntity,
    private val orderId: String,
    private val extDescState: MutableState<String>,
    private val addingExternalState: MutableState<Boolean>,
    private val extBuyState: MutableState<String>,
    private val extSaleState: MutableState<String>,
    private val actionNoticeState: MutableState<String>,
    private val orderState: MutableState<WorkOrderEntity?>,
    private val receptionState: MutableState<ReceptionEntity?>,
    private val bikeState: MutableState<MotorcycleEntity?>,
    private val orderPartsState: MutableState<List<WorkOrderPartEntity>>,
    private val servicesState: MutableState<List<WorkOrderServiceEntity>>,
    private val diagnosticState: MutableState<String>,
    private val discountTextState: MutableState<String>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
                        Section("Refacción externa") {
                            // All three inputs are disabled while the busy flag is set, so the
                            // values read inside the coroutine cannot change between the click and
                            // the save.
                            LabeledField(
                                "Descripción",
                                extDescState.value,
                                { extDescState.value = it },
                                enabled = !addingExternalState.value
                            )
                            Text(
                                "Costo compra (tu gasto)",
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.SemiBold
                            )
                            LabeledField(
                                "Ingreso de pieza",
                                extBuyState.value,
                                { extBuyState.value = it },
                                enabled = !addingExternalState.value
                            )
                            Text(
                                "Cobro cliente (ingreso del taller)",
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.SemiBold
                            )
                            LabeledField(
                                "Venta al cliente",
                                extSaleState.value,
                                { extSaleState.value = it },
                                enabled = !addingExternalState.value
                            )
                            // The button is enabled only when the description is not blank, while
                            // the click handler checks only the busy flag; the flag is set before
                            // launching, so a second tap arriving before the coroutine starts
                            // returns early.
                            BusyButton(
                                text = "Agregar refacción externa",
                                busy = addingExternalState.value,
                                onClick = {
                                    if (addingExternalState.value) return@BusyButton
                                    addingExternalState.value = true
                                    scope.launch {
                                        try {
                                            // Text that does not parse, including an empty field
                                            // or a comma decimal such as "1,5", counts as a
                                            // purchase cost of 0.0.
                                            val buy = extBuyState.value.toDoubleOrNull() ?: 0.0
                                            // An empty or unparseable sale price falls back to the
                                            // purchase cost: buy "120.5" with sale "" stores 120.5
                                            // for both, while buy "" with sale "200" stores 0.0
                                            // and 200.0.
                                            val sale = extSaleState.value.toDoubleOrNull() ?: buy
                                            viewModel.repo.addExternalPart(
                                                workOrderId = workOrder.id,
                                                description = extDescState.value.trim(),
                                                unitPurchaseCost = buy,
                                                unitSalePrice = sale
                                            )
                                            // Inputs are cleared and the notice posted only after
                                            // the save returns; if addExternalPart throws, the
                                            // typed values stay for another attempt.
                                            extDescState.value = ""
                                            extBuyState.value = ""
                                            extSaleState.value = ""
                                            actionNoticeState.value =
                                                "Refacción externa agregada correctamente."
                                            // Passes orderId and every screen state holder so the
                                            // screen's data can be reloaded after the change; this
                                            // happens before finally lowers the busy flag.
                                            reloadRepairScreen(
                                                viewModel,
                                                orderId,
                                                orderState,
                                                receptionState,
                                                bikeState,
                                                orderPartsState,
                                                servicesState,
                                                diagnosticState,
                                                discountTextState
                                            )
                                        } finally {
                                            // Runs on success or failure, so an exception from the
                                            // save or the reload never leaves the form disabled
                                            // and the button stuck busy.
                                            addingExternalState.value = false
                                        }
                                    }
                                },
                                enabled = extDescState.value.isNotBlank()
                            )
                        }
    }
}
