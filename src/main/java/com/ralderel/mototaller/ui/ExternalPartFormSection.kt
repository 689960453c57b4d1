/*
 * Shows a form for adding an external part to a work order, made of description, purchase price
 * and sale price fields plus a button. The `addingExternal` flag disables the fields and shows the
 * button as busy. It also blocks repeat clicks until a save finishes. A click starts a coroutine
 * that stores the part, clears the form, sets a notice and reloads the repair screen's shared
 * state. The caller owns every `MutableState` passed in, so these edits show up wherever else that
 * state is read.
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

/**
 * Apart from the form fields, the notice and the flag, the states here are held only to be handed
 * to reloadRepairScreen after a successful save.
 */
internal class ExternalPartFormSection(private val scope: CoroutineScope, private val viewModel: WorkshopViewModel, private val workOrder: WorkOrderEntity, private val orderId: String, private val extDesc: MutableState<String>, private val addingExternal: MutableState<Boolean>, private val extBuy: MutableState<String>, private val extSale: MutableState<String>, private val actionNotice: MutableState<String>, private val order: MutableState<WorkOrderEntity?>, private val reception: MutableState<ReceptionEntity?>, private val bike: MutableState<MotorcycleEntity?>, private val orderParts: MutableState<List<WorkOrderPartEntity>>, private val services: MutableState<List<WorkOrderServiceEntity>>, private val diagnostic: MutableState<String>, private val discountText: MutableState<String>) {
    @Composable
    operator fun ColumnScope.invoke() {
            // The flag is read once, so all three fields and the button see the same busy value in
            // a given composition.
            val isAddingExt = addingExternal.value

            LabeledField(

                    label = "Descripción",

                    value = extDesc.value,

                    onValueChange = { extDesc.value = it },

                    enabled = !isAddingExt

            )
            LabeledField(label = "Precio compra", value = extBuy.value, onValueChange = { extBuy.value = it }, enabled = !isAddingExt)
            LabeledField(label = "Precio venta", value = extSale.value, onValueChange = { extSale.value = it }, enabled = !isAddingExt)

            BusyButton(

                        text = "Agregar refacción externa",

                        busy = isAddingExt,

                        onClick = {

                            if (!addingExternal.value && extDesc.value.isNotBlank()) {

                                // The flag is set before the coroutine starts, so a second tap
                                // handled before the save finishes fails the guard above and does
                                // nothing.
                                addingExternal.value = true

                                scope.launch {

                                    try {

                                        // Quantity is always 1. A price that doesn't parse as a
                                        // Kotlin double, for example "12,5" or an empty field, is
                                        // sent as 0.0 instead of failing.
                                        viewModel.repo.addExternalPart(


                                                workOrder.id,

                                                extDesc.value.trim(),

                                                1,

                                                extBuy.value.toDoubleOrNull() ?: 0.0,

                                                extSale.value.toDoubleOrNull() ?: 0.0

                                        )

                                        // The fields are cleared only after addExternalPart
                                        // returns. If it throws, the user's input stays in place.
                                        extDesc.value = ""

                                        extBuy.value = ""

                                        extSale.value = ""

                                        actionNotice.value = "Refacción externa agregada correctamente al desglose."

                                        // The reload runs after the save, so the part list shown
                                        // afterwards includes the new part.
                                        reloadRepairScreen(viewModel, orderId, order, reception, bike, orderParts, services, diagnostic, discountText)

                                    } finally {

                                        // This runs on success, exception or cancellation alike,
                                        // so the button can never stay stuck in its busy state.
                                        addingExternal.value = false

                                    }

                                }

                            }

                        },

                        enabled = extDesc.value.isNotBlank()

                )
    }
}
