/*
 * Renders the charge-and-delivery part of a work order screen: a discount field, a payment method
 * picker, a signature pad and buttons to apply the discount, deliver the order, clear the
 * signature and share a note. The caller owns all the state and passes it in as holders. This
 * composable reads and writes those holders through delegates, and hands the same holder objects
 * to the suspend helpers, so both sides see the current values. Each action button raises its own
 * busy flag before launching on the caller's scope, and the flag is lowered when the work ends.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import com.ralderel.mototaller.data.BrandEntity
import com.ralderel.mototaller.data.CustomerEntity
import com.ralderel.mototaller.data.ModelEntity
import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkOrderPartEntity
import com.ralderel.mototaller.data.WorkOrderServiceEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.RepairDeliveryContent(
    order: WorkOrderEntity,
    vm: WorkshopViewModel,
    reception: ReceptionEntity,
    customers: State<List<CustomerEntity>>,
    brands: State<List<BrandEntity>>,
    models: State<List<ModelEntity>>,
    context: Context,
    scope: CoroutineScope,
    orderId: String,
    strokes: SnapshotStateList<List<Offset>>,
    discountValueState: MutableState<String>,
    applyingDiscountState: MutableState<Boolean>,
    deliveringState: MutableState<Boolean>,
    paymentMethodState: MutableState<String>,
    noticeState: MutableState<String>,
    orderState: MutableState<WorkOrderEntity?>,
    receptionState: MutableState<ReceptionEntity?>,
    bikeState: MutableState<MotorcycleEntity?>,
    orderPartsState: MutableState<List<WorkOrderPartEntity>>,
    servicesState: MutableState<List<WorkOrderServiceEntity>>,
    diagnosticState: MutableState<String>,
    sharingNoteState: MutableState<Boolean>,
  ) {
    // Delegating to the caller's holders means reads here trigger recomposition when the values
    // change, and writes update the caller's state rather than a local copy.
    var notice by noticeState
    var discountValue by discountValueState
    var applyingDiscount by applyingDiscountState
    var delivering by deliveringState
    var sharingNote by sharingNoteState
    var paymentMethod by paymentMethodState

    // Editing is disabled while either the discount request or the delivery request is in flight.
    LabeledField("Descuento", discountValue, onValueChange = { discountValue = it }, enabled = !applyingDiscount && !delivering)
    // The label function is identity, so the stored value is the shown text. For example, choosing
    // "TARJETA" stores "TARJETA" in paymentMethod.
    Picker("Método de pago", listOf("EFECTIVO", "TRANSFERENCIA", "TARJETA", "OTRO"), paymentMethod, { it }, { paymentMethod = it }, enabled = !delivering)
    // The busy flag blocks repeat taps while a request is running, and applyDiscount's finally block
    // clears it even when the call throws or is cancelled.
    BusyButton(
        text = "Aplicar descuento",
        busy = applyingDiscount,
        onClick = {
        if (applyingDiscount) return@BusyButton
        applyingDiscount = true
        scope.launch {
            // Holders are passed rather than their values, so the helper reads whatever the field
            // contains when it runs.
            applyDiscount(vm, order, discountValueState, noticeState, orderId, orderState, receptionState, bikeState, orderPartsState, servicesState, diagnosticState, applyingDiscountState)
        }
    })
    // The pad draws into the same strokes list that the delivery call reads and the clear button
    // empties.
    SignaturePad(strokes)
    // A "DELIVERED" order is guarded twice: the button is disabled, and onClick also returns
    // early. invokeOnCompletion resets delivering however the coroutine ends, including on
    // cancellation.
    BusyButton(
        text = if (order.status == "DELIVERED") "Orden entregada" else "Cobrar y entregar",
        busy = delivering,
        onClick = {
        if (delivering || order.status == "DELIVERED") return@BusyButton
        delivering = true
        scope.launch {
            // deliverOrder saves the signature itself; with no strokes it stores none.
            deliverOrder(context, strokes, order, vm, orderPartsState, servicesState, discountValueState, paymentMethodState, noticeState, orderId, orderState, receptionState, bikeState, diagnosticState, deliveringState)
        }.invokeOnCompletion { delivering = false }
    }, enabled = order.status != "DELIVERED")
    // With no strokes left, the next delivery stores no signature.
    OutlinedButton({ strokes.clear() }, Modifier.fillMaxWidth()) { Text("Limpiar firma") }
    BusyButton(
        text = "Generar / enviar nota por WhatsApp",
        busy = sharingNote,
        onClick = {
        if (sharingNote) return@BusyButton
        sharingNote = true
        scope.launch {
            // notice is set before the helper runs, so the progress text appears at once.
            try {
                notice = "Preparando nota..."
                shareServiceNote(vm, order, reception, context, bikeState, customers, brands, models, paymentMethodState, noticeState, sharingNoteState)
            } finally {
                // Runs even if shareServiceNote throws or the coroutine is cancelled, so the share
                // button never stays busy.
                sharingNote = false
            }
        }
    })
}
