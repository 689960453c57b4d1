/*
 * Renders a work order's charges inside the caller's Column: the parts rows, the service rows,
 * their subtotals, an optional discount and the total. All totals arrive precomputed and are shown
 * as given. The function reads the part and service lists and the deleting flag. Pressing a row's
 * remove button only stores that row in a caller-owned state holder, so the caller decides what
 * happens next.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkOrderPartEntity
import com.ralderel.mototaller.data.WorkOrderServiceEntity

/**
 * The ColumnScope receiver means the function emits its rows directly into an enclosing Column, so
 * it can only be called from inside one.
 */
@Composable
internal fun ColumnScope.RepairBreakdownContent(
    partTotal: Double,
    svcTotal: Double, order: WorkOrderEntity,
    total: Double,
    orderPartsState: MutableState<List<WorkOrderPartEntity>>,
    servicesState: MutableState<List<WorkOrderServiceEntity>>,
    partToDeleteState: MutableState<WorkOrderPartEntity?>,
    deletingChargeState: MutableState<Boolean>,
    serviceToDeleteState: MutableState<WorkOrderServiceEntity?>,
) {
    val orderParts by orderPartsState
    val services by servicesState
    // Declared with var so the onClick assignments write through to the caller's MutableState.
    var partToDelete by partToDeleteState
    val deletingCharge by deletingChargeState
    var serviceToDelete by serviceToDeleteState

    // The message appears only when both lists are empty; the divider and total below still
    // render.
    if (orderParts.isEmpty() && services.isEmpty()) {
        Text("Todavía no hay cargos agregados.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    if (orderParts.isNotEmpty()) {
        Text("Refacciones", fontWeight = FontWeight.SemiBold)
        // Each row's amount is quantity times salePrice, so 2 parts at 150.0 show 300.0. The
        // remove button is disabled when the status is "DELIVERED" or while deletingCharge is
        // true.
        orderParts.forEach { part -> Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) { Column(Modifier.weight(1f)) { Text("${part.quantity} x ${part.description}", fontWeight = FontWeight.Medium); Text(money.format(part.quantity * part.salePrice), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }; TextButton(onClick = { partToDelete = part }, enabled = order.status != "DELIVERED" && !deletingCharge) { Text("Quitar") } } }
        // partTotal is displayed as passed, not summed from the rows above.
        Text("Subtotal refacciones: ${money.format(partTotal)}", fontWeight = FontWeight.SemiBold)
    }
    if (services.isNotEmpty()) {
        // This divider renders whenever services exist, even if there are no parts above it.
        HorizontalDivider()
        Text("Mano de obra / servicios", fontWeight = FontWeight.SemiBold)
        services.forEach { service -> Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) { Column(Modifier.weight(1f)) { Text(service.description, fontWeight = FontWeight.Medium); Text(money.format(service.price), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }; TextButton(onClick = { serviceToDelete = service }, enabled = order.status != "DELIVERED" && !deletingCharge) { Text("Quitar") } } }
        Text("Subtotal mano de obra: ${money.format(svcTotal)}", fontWeight = FontWeight.SemiBold)
    }
    HorizontalDivider()
    // The discount line appears only for a positive discount; the total is not recomputed here.
    if (order.discount > 0) Text("Descuento: -${money.format(order.discount)}")
    Text("TOTAL ${money.format(total)}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
}
