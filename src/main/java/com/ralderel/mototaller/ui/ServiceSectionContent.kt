/*
 * Renders the inputs and button that add a labor or service charge, with a name and a price, to a
 * work order inside a caller's column. Every state holder comes from the caller, so the busy flag,
 * the field text and the reloaded order data are shared with the rest of the repair screen. A
 * click saves through the view model's repository in a coroutine. It then clears the fields, posts
 * a notice, reloads and lowers the busy flag in a finally block.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkOrderPartEntity
import com.ralderel.mototaller.data.WorkOrderServiceEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ServiceSectionContent(
    private val scope: CoroutineScope,
    private val viewModel: WorkshopViewModel,
    private val workOrder: WorkOrderEntity,
    private val orderId: String,
    private val svcState: MutableState<String>,
    private val addingServiceState: MutableState<Boolean>,
    private val svcPriceState: MutableState<String>,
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
    operator fun invoke(section: ColumnScope) {
                        LabeledField(
                            "Servicio",
                            svcState.value,
                            { svcState.value = it },
                            enabled = !addingServiceState.value
                        )
                        LabeledField(
                            "Precio",
                            svcPriceState.value,
                            { svcPriceState.value = it },
                            enabled = !addingServiceState.value
                        )
                        // Both the enabled condition and the click handler reject a blank service
                        // name; the handler also drops taps while a save is running, and it sets
                        // the flag before launching so a quick second tap is ignored.
                        BusyButton(
                            text = "Agregar servicio",
                            busy = addingServiceState.value,
                            onClick = {
                                if (addingServiceState.value || svcState.value.isBlank()) {
                                    return@BusyButton
                                }
                                addingServiceState.value = true
                                scope.launch {
                                    try {
                                        // The name is trimmed; a price that does not parse, such
                                        // as "" or "35,50", is saved as 0.0, whereas "35.50" gives
                                        // 35.5.
                                        viewModel.repo.addService(
                                            workOrder.id,
                                            svcState.value.trim(),
                                            svcPriceState.value.toDoubleOrNull() ?: 0.0
                                        )
                                        // Fields are cleared only after addService returns, so a
                                        // thrown error keeps the typed name and price.
                                        svcState.value = ""
                                        svcPriceState.value = ""
                                        actionNoticeState.value =
                                            "Mano de obra / servicio agregado correctamente."
                                        // Uses the same holders as the external-part section, and
                                        // is called before the busy flag drops in finally.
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
                                        // Runs whether the save succeeds or throws, so the fields
                                        // and button never stay disabled after an error.
                                        addingServiceState.value = false
                                    }
                                }
                            },
                            enabled = svcState.value.isNotBlank()
                        )
    }
}
