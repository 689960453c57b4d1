/*
 * Renders a form that adds a part from stock to a work order. The caller owns all the Compose
 * state this class reads and writes. Picking a part fills the sale price with that part's own
 * price. The button then launches a coroutine that calls the repository's addStockPart, clears the
 * form and reloads the whole repair screen through reloadRepairScreen. The addingStock flag marks
 * the call as busy: it disables the fields and ignores further submissions until the call
 * finishes.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.layout.ColumnScope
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
import kotlinx.coroutines.launch

/**
 * workOrder.id is the id sent to the repository, while orderId is the id used for the reload
 * afterwards.
 */
internal class RepairScreenAddPartSection(
    private val scope: CoroutineScope,
    private val vm: WorkshopViewModel,
    private val workOrder: WorkOrderEntity,
    private val orderId: String,
    private val stock: State<List<PartEntity>>,
    private val selectedPart: MutableState<PartEntity?>,
    private val sale: MutableState<String>,
    private val qty: MutableState<String>,
    private val addingStock: MutableState<Boolean>,
    private val actionNotice: MutableState<String>,
    private val order: MutableState<WorkOrderEntity?>,
    private val reception: MutableState<ReceptionEntity?>,
    private val bike: MutableState<MotorcycleEntity?>,
    private val orderParts: MutableState<List<WorkOrderPartEntity>>,
    private val services: MutableState<List<WorkOrderServiceEntity>>,
    private val diagnostic: MutableState<String>,
    private val discountText: MutableState<String>
) {
    @Composable fun ColumnScope.Content() {
        // Read once per composition so the button's enabled flag uses this value, while onClick
        // reads selectedPart again at click time.
        val selectedStockPart = selectedPart.value

        Picker(
            label = "Pieza",
            options = stock.value,
            selected = selectedPart.value,
            display = { "${it.name} · stock ${it.stock}" },
            onSelect = {
                selectedPart.value = it
                sale.value = it.salePrice.toString()
            }
        )

        LabeledField(
            "Cantidad",
            qty.value,
            { qty.value = it },
            enabled = !addingStock.value
        )
        LabeledField(
            "Precio venta unitario",
            sale.value,
            { sale.value = it },
            enabled = !addingStock.value
        )

        BusyButton(
            text = "Agregar y descontar stock",
            busy = addingStock.value,
            onClick = {
                val targetPart = selectedPart.value
                if (targetPart != null && !addingStock.value) {
                    // Set before launching so that a second tap during the suspended call sees the
                    // flag and does nothing.
                    addingStock.value = true
                    actionNotice.value = ""
                    scope.launch {
                        try {
                            // An unparseable quantity falls back to 1 and an unparseable price to
                            // the part's salePrice, so qty "abc" with sale "" sends 1 and the
                            // catalog price.
                            vm.repo.addStockPart(
                                workOrder.id,
                                targetPart.id,
                                qty.value.toIntOrNull() ?: 1,
                                sale.value.toDoubleOrNull() ?: targetPart.salePrice
                            )
                            // The inputs are reset only after a successful add, so a failed call
                            // leaves them in place for another try.
                            selectedPart.value = null
                            qty.value = "1"
                            sale.value = ""
                            actionNotice.value = "Refacción agregada correctamente al desglose."
                            reloadRepairScreen(vm, orderId, order, reception, bike, orderParts, services, diagnostic, discountText)
                        } catch (error: Exception) {
                            // Any exception's message is shown to the user, and a null message
                            // gets the generic text.
                            actionNotice.value = error.message ?: "No fue posible agregar la refacción."
                        } finally {
                            // Runs after success or failure, re-enabling the fields and the
                            // button.
                            addingStock.value = false
                        }
                    }
                }
            },
            enabled = selectedStockPart != null
        )
    }
}
