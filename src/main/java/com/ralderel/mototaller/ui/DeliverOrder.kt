/*
 * Records a work order's delivery. It saves the drawn signature and works out the amount due from
 * the parts, services and discount currently on screen. It then marks the order delivered and
 * paid, records the payment and reloads the repair screen. The order update comes before the
 * payment call, and the delivering flag is reset in every case.
 */
package com.ralderel.mototaller.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset

import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkOrderPartEntity
import com.ralderel.mototaller.data.WorkOrderServiceEntity
import com.ralderel.mototaller.util.SignatureUtils

internal suspend fun deliverOrder(
    context: Context,
    strokes: SnapshotStateList<List<Offset>>,
    o: WorkOrderEntity,
    vm: WorkshopViewModel,
    orderParts: MutableState<List<WorkOrderPartEntity>>,
    services: MutableState<List<WorkOrderServiceEntity>>,
    discountText: MutableState<String>,
    paymentMethod: MutableState<String>,
    actionNotice: MutableState<String>,
    orderId: String,
    order: MutableState<WorkOrderEntity?>,
    reception: MutableState<ReceptionEntity?>,
    bike: MutableState<MotorcycleEntity?>,
    diagnostic: MutableState<String>,
    delivering: MutableState<Boolean>
) {
    try {
        // The returned value is stored as the order's delivery signature path.
        val sig = SignatureUtils.save(context, strokes, "entrega")

        val partsTotal = orderParts.value.sumOf { it.quantity * it.salePrice }
        val servicesTotal = services.value.sumOf { it.price }
        // An unparsable discount keeps the order's stored discount
        val discountAmount = discountText.value.toDoubleOrNull() ?: o.discount
        // Example: parts 2 × 15.0 = 30.0, services 20.0 and discount 60.0 give -10.0, which is
        // clamped to 0.0, so the charge is never negative.
        val total = (partsTotal + servicesTotal - discountAmount).coerceAtLeast(0.0)

        vm.repo.updateOrder(
            o.copy(
                status = "DELIVERED",
                discount = discountAmount,
                paymentStatus = "PAID",
                paymentMethod = paymentMethod.value,
                deliverySignaturePath = sig,
                deliveredAt = System.currentTimeMillis()
            )
        )

        // If this throws, the order is already saved as delivered and paid.
        vm.repo.pay(o.id, total, paymentMethod.value)
        actionNotice.value = "Entrega registrada correctamente. Cobro: ${money.format(total)}."
        reloadRepairScreen(vm, orderId, order, reception, bike, orderParts, services, diagnostic, discountText)
    } finally {
        // Reset even on failure, so the screen is not left stuck in a delivering state.
        delivering.value = false
    }
}
