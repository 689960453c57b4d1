package com.ralderel.mototaller.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.Path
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
internal fun ColumnScope.Section(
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
    orderState: MutableState<WorkOrderEntity>,
    receptionState: MutableState<ReceptionEntity>,
    bikeState: MutableState<MotorcycleEntity?>,
    orderPartsState: MutableState<List<WorkOrderPartEntity>>,
    servicesState: MutableState<List<WorkOrderServiceEntity>>,
    diagnosticState: MutableState<String>,
    sharingNoteState: MutableState<Boolean>,
  ) {
    // These delegates write through to the caller's state holders, so the caller owns all values
    // shown here.
    var notice by noticeState
    var discountValue by discountValueState
    var applyingDiscount by applyingDiscountState
    var delivering by deliveringState
    var sharingNote by sharingNoteState
    var paymentMethod by paymentMethodState

    // Locked while a discount or delivery is in progress, because both requests read this text.
    LabeledField("Descuento", discountValue, onValueChange = { discountValue = it }, enabled = !applyingDiscount && !delivering)
    // Locked during delivery, because the selected method is sent with the order.
    Picker("Método de pago", listOf("EFECTIVO", "TRANSFERENCIA", "TARJETA", "OTRO"), paymentMethod, { it }, { paymentMethod = it }, enabled = !delivering)
    // The busy flag blocks repeat taps while a request is running, and the finally block clears it
    // even when the call throws or is cancelled.
    BusyButton(
        text = "Aplicar descuento",
        busy = applyingDiscount,
        onClick = {
        if (applyingDiscount) return@BusyButton
        applyingDiscount = true
        scope.launch {
            try {
                // Accepts a comma as the decimal separator, so "12,5" becomes 12.5; empty or
                // unparseable text is sent as 0.0.
                val value = discountValue.replace(",", ".").toDoubleOrNull() ?: 0.0
                val result = vm.applyClientDiscount(orderId, value)
                result.onSuccess {
                    // Every hoisted state is replaced from the result, so the screen shows the
                    // amounts the discount call returned.
                    orderState.value = it.order
                    receptionState.value = it.reception
                    bikeState.value = it.motorcycle
                    orderPartsState.value = it.parts
                    servicesState.value = it.services
                    diagnosticState.value = it.aiDiagnosticHistory
                    discountValue = ""
                    notice = "Descuento aplicado."
                }.onFailure { notice = MutationResultMapper.map(it) ?: "No se pudo aplicar el descuento." }
            } finally {
                applyingDiscount = false
            }
        }
    })
    SignaturePad(strokes)
    // The delivering flag is cleared in invokeOnCompletion, which runs on success, failure and
    // cancellation; once the order is DELIVERED the button stays disabled.
    BusyButton(
        text = if (order.status == "DELIVERED") "Orden entregada" else "Cobrar y entregar",
        busy = delivering,
        onClick = {
        if (delivering || order.status == "DELIVERED") return@BusyButton
        delivering = true
        scope.launch {
            // Draws the captured strokes into a PNG encoded as Base64; no signature yields null.
            val signaturePngBase64 = if (strokes.isNotEmpty()) {
                renderOnCanvas { canvas ->
                    val paint = Paint().apply {
                        color = AndroidColor.BLACK
                        strokeWidth = 6f
                        strokeCap = Paint.Cap.ROUND
                        style = Paint.Style.STROKE
                        isAntiAlias = true
                    }
                    val path = Path()
                    strokes.forEach { stroke ->
                        stroke.forEachIndexed { index, point ->
                            if (index == 0) {
                                // The first point of each stroke opens a new contour, so separate
                                // strokes are not joined by a line.
                                path.moveTo(point.x, point.y)
                            } else {
                                path.lineTo(point.x, point.y)
                            }
                        }
                        canvas.drawPath(path, paint)
                        // Clears the path after each stroke so the next stroke starts empty and
                        // earlier strokes are not drawn again on top of themselves.
                        path.reset()
                    }
                }
            } else {
                null
            }
            vm.deliverOrder(
                workOrder = order,
                orderParts = orderPartsState.value,
                orderServices = servicesState.value,
                discountValue = discountValue.replace(",", ".").toDoubleOrNull() ?: 0.0,
                paymentMethod = paymentMethod,
                signaturePngBase64 = signaturePngBase64,
            ).onSuccess {
                // Parts and services lists are left as they were sent; only order, reception, bike
                // and diagnostic are refreshed.
                orderState.value = it.first.orderEntity
                receptionState.value = it.first.receptionEntity
                bikeState.value = it.first.motorcycleEntity
                diagnosticState.value = it.first.orderEntity.aiDiagnosticHistory
                notice = "Orden entregada."
            }.onFailure { notice = MutationResultMapper.map(it) ?: "No se pudo entregar la orden." }
        }.invokeOnCompletion { delivering = false }
    }, enabled = order.status != "DELIVERED")
    // With no strokes left, the next delivery sends a null signature.
    OutlinedButton({ strokes.clear() }, Modifier.fillMaxWidth()) { Text("Limpiar firma") }
    BusyButton(
        text = "Generar / enviar nota por WhatsApp",
        busy = sharingNote,
        onClick = {
        if (sharingNote) return@BusyButton
        sharingNote = true
        scope.launch {
            try {
                notice = "Preparando nota..."
                vm.generateCustomerSummaryImage(order).onSuccess { summary ->
                    val preferredPackage = if (reception.customerWhatsappNumber != null) AppExternalTargets.WhatsApp.packageName else null
                    // A missing target app makes startActivity throw; runCatching turns that into
                    // a Result for the fallback below.
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(
                                    Intent.EXTRA_TEXT,
                                    summary.whatsappUrl ?: "${summary.message}\n${summary.accessUrl}",
                                )
                                .apply { preferredPackage?.let { setPackage(it) } },
                        )
                    }.recoverCatching { error ->
                        // Falls back to the system chooser when the preferred app is not installed.
                        if (preferredPackage == null) throw error
                        // Same share text without a package: the WhatsApp URL if present, else the
                        // message and access URL on separate lines.
                        context.startActivity(
                            Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(
                                    Intent.EXTRA_TEXT,
                                    summary.whatsappUrl ?: "${summary.message}\n${summary.accessUrl}",
                                ),
                        )
                    }.onFailure { error ->
                        notice = "No se pudo abrir compartir: ${error.message}"
                    }
                }.onFailure { error -> notice = MutationResultMapper.map(error) ?: "No se pudo generar la nota." }
            } finally {
                sharingNote = false
            }
        }
    })
}
