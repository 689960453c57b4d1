/*
 * Lists work orders and opens a repair screen for one of them. OrdersScreen keeps the open order's
 * id in saveable state and, while it is set, composes RepairScreen in place of the list.
 * RepairScreen holds the order and its related rows in plain remembered states. It loads them
 * through the reload lambda on entry, and hands those states to the builders for each section.
 * Totals are computed during composition from the loaded lines. Removing a part or service goes
 * through a confirmation dialog shown while partToDelete or serviceToDelete is set.
 */
package com.ralderel.mototaller.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.PartEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkOrderPartEntity
import com.ralderel.mototaller.data.WorkOrderServiceEntity
import kotlinx.coroutines.launch
import java.io.File

/**
 * Spanish labels for the status codes a work order can hold; an unknown code is shown as stored.
 */
private fun statusLabel(status: String) = when (status) {
    "RECEIVED" -> "Recibida"
    "REPAIR" -> "En reparación"
    "WAITING_PART" -> "Esperando refacción"
    "READY" -> "Lista para entrega"
    "DELIVERED" -> "Entregada"
    else -> status
}

/** The work orders; a tapped order opens its repair screen, which leads back here. */
@Composable
internal fun OrdersScreen(vm: WorkshopViewModel) {
    // Saveable, so an open order stays open after rotation; null shows the list.
    var openOrder by rememberSaveable { mutableStateOf<String?>(null) }
    val orders = vm.orders.collectAsState()
    val receptions = vm.receptions.collectAsState()
    val customers = vm.customers.collectAsState()
    // The return skips the list entirely while an order is open; onBack clears the id and the list
    // comes back.
    openOrder?.let { id ->
        RepairScreen(vm, id) { openOrder = null }
        return
    }
    ScreenColumn {
        if (orders.value.isEmpty()) item { Text("Todavía no hay órdenes de trabajo.") }
        // Keyed by order id, so rows keep their identity when the folio-descending list changes.
        items(orders.value, key = { it.id }) { order ->
            val reception = receptions.value.find { it.id == order.receptionId }
            // The chain goes from order to reception to customer. If the reception is missing,
            // customerId is null, no customer matches and the row shows a blank name.
            val customer = customers.value.find { it.id == reception?.customerId }
            // The title reads, for example, "OT-0003 · En reparación"; tapping the row opens that
            // order.
            ListRow("${order.folio} · ${statusLabel(order.status)}", customer?.name.orEmpty()) { openOrder = order.id }
        }
    }
}

@Composable
internal fun RepairScreen(vm: WorkshopViewModel, orderId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when RepairScreen leaves composition, for
    // example after Volver a órdenes.
    val scope = rememberCoroutineScope()
    val customers = vm.customers.collectAsState()
    val brands = vm.brands.collectAsState()
    val models = vm.models.collectAsState()
    val parts = vm.parts.collectAsState()
    // Plain remember: these loaded rows do not survive recreation and are loaded again by the
    // LaunchedEffect below.
    val order = remember { mutableStateOf<WorkOrderEntity?>(null) }
    val reception = remember { mutableStateOf<ReceptionEntity?>(null) }
    val bike = remember { mutableStateOf<MotorcycleEntity?>(null) }
    val orderParts = remember { mutableStateOf(emptyList<WorkOrderPartEntity>()) }
    val services = remember { mutableStateOf(emptyList<WorkOrderServiceEntity>()) }
    val diagnostic = remember { mutableStateOf("") }
    val discountText = remember { mutableStateOf("") }
    val actionNotice = remember { mutableStateOf("") }
    // Each action has its own busy flag, so only the button that started the work shows a spinner.
    val savingDiagnostic = remember { mutableStateOf(false) }
    val updatingStatus = remember { mutableStateOf(false) }
    val selectedPart = remember { mutableStateOf<PartEntity?>(null) }
    val sale = remember { mutableStateOf("") }
    val qty = remember { mutableStateOf("1") }
    val addingStock = remember { mutableStateOf(false) }
    val extDesc = remember { mutableStateOf("") }
    val extBuy = remember { mutableStateOf("") }
    val extSale = remember { mutableStateOf("") }
    val addingExternal = remember { mutableStateOf(false) }
    val svc = remember { mutableStateOf("") }
    val svcPrice = remember { mutableStateOf("") }
    val addingService = remember { mutableStateOf(false) }
    val partToDelete = remember { mutableStateOf<WorkOrderPartEntity?>(null) }
    val serviceToDelete = remember { mutableStateOf<WorkOrderServiceEntity?>(null) }
    val deletingCharge = remember { mutableStateOf(false) }
    val repairCategory = remember { mutableStateOf("ANTES") }
    // Holds the file a capture writes into, between launching the camera and getting its result.
    val pendingRepairFile = remember { mutableStateOf<File?>(null) }
    val strokes = remember { mutableStateListOf<List<Offset>>() }
    val applyingDiscount = remember { mutableStateOf(false) }
    val delivering = remember { mutableStateOf(false) }
    val paymentMethod = remember { mutableStateOf("EFECTIVO") }
    val sharingNote = remember { mutableStateOf(false) }
    // Bundles all the loaded and text states into one call to reloadRepairScreen, used on entry
    // and after a service is removed.
    val reload: suspend () -> Unit = {
        reloadRepairScreen(vm, orderId, order, reception, bike, orderParts, services, diagnostic, discountText)
    }

    // The file is read into a local before pendingRepairFile is cleared, because the launched
    // coroutine runs after this callback returns; a cancelled capture stores nothing.
    val repairTake = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val file = pendingRepairFile.value
        if (ok && file != null) scope.launch { addRepairTakenPhoto(vm, orderId, file, repairCategory, actionNotice) }
        pendingRepairFile.value = null
    }
    // lateinit because the permission callback passes this launcher to repairCamera; the callback
    // only runs after the assignment below, so the variable is set by then.
    lateinit var repairPermission: ManagedActivityResultLauncher<String, Boolean>
    // On grant the capture is retried and now passes the permission check; a denial does nothing.
    repairPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) repairCamera(context, repairTake, repairPermission, pendingRepairFile)
    }
    // GetContent gives null when nothing is picked; otherwise the image is copied into a new app
    // file, and that copy is handed to addRepairGalleryPhoto.
    val repairGallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { addRepairGalleryPhoto(vm, orderId, copyToNewImage(context, uri), repairCategory, actionNotice) }
    }
    // Runs reload on first composition and again if orderId changes, cancelling a load still in
    // progress.
    LaunchedEffect(orderId) { reload() }

    // Until both the order and its reception are loaded, only the back button is shown.
    val o = order.value
    val r = reception.value
    ScreenColumn {
        item { OutlinedButton(onBack) { Text("Volver a órdenes") } }
        if (o != null && r != null) {
            item {
                Section("Orden ${o.folio}", "Estado: ${statusLabel(o.status)}") {
                    val bikeValue = bike.value
                    Text("Cliente: ${customers.value.find { it.id == r.customerId }?.name.orEmpty()}")
                    // Brand and model names are looked up from the loaded motorcycle's ids and
                    // followed by its plate; any piece not found prints blank.
                    Text(
                        "Moto: ${brands.value.find { it.id == bikeValue?.brandId }?.name.orEmpty()} " +
                            "${models.value.find { it.id == bikeValue?.modelId }?.name.orEmpty()} · ${bikeValue?.plate.orEmpty()}"
                    )
                    if (actionNotice.value.isNotBlank()) Text(actionNotice.value, color = MaterialTheme.colorScheme.primary)
                }
            }
            item {
                // Each builder's result is invoked right away with this item scope.
                RepairDiagnosticItem(scope, vm, o, orderId, diagnostic, savingDiagnostic, actionNotice, order, reception, bike, orderParts, services, discountText, updatingStatus)(this)
            }
            item {
                // with(...) { invoke() } invokes the builder's result with this item scope as
                // receiver, the same as the (this) form used by the other sections.
                with(RepairScreenInventoryItem(scope, vm, o, orderId, parts, selectedPart, sale, qty, addingStock, actionNotice, order, reception, bike, orderParts, services, diagnostic, discountText)) { invoke() }
            }
            item {
                RepairExternalItem(scope, vm, o, orderId, extDesc, addingExternal, extBuy, extSale, actionNotice, order, reception, bike, orderParts, services, diagnostic, discountText)(this)
            }
            item {
                RepairLaborItem(scope, vm, o, orderId, svc, addingService, svcPrice, actionNotice, order, reception, bike, orderParts, services, diagnostic, discountText)(this)
            }
            // salePrice is per unit: lines of 2 × 150.0 and 1 × 80.0 give 380.0.
            val partTotal = orderParts.value.sumOf { it.quantity * it.salePrice }
            val svcTotal = services.value.sumOf { it.price }
            // The discount is subtracted after summing and the result is clamped: parts 380.0 plus
            // services 500.0 minus a 1000.0 discount shows 0.0, not -120.0.
            val total = (partTotal + svcTotal - o.discount).coerceAtLeast(0.0)
            item {
                RepairBreakdownItem(partTotal, svcTotal, o, total, orderParts, services, partToDelete, deletingCharge, serviceToDelete)(this)
            }
            item { RepairEvidenceItem(repairCategory, context, repairTake, repairPermission, repairGallery, pendingRepairFile)(this) }
            item {
                RepairDeliveryItem(scope, vm, o, orderId, strokes, context, r, customers, brands, models, discountText, applyingDiscount, delivering, paymentMethod, actionNotice, order, reception, bike, orderParts, services, diagnostic, sharingNote)(this)
            }
        }
    }

    // The dialog stays while partToDelete is set; dismissing or Cancelar clears it, and the
    // confirm button comes from RepairDeleteButton.
    partToDelete.value?.let { part ->
        AlertDialog(
            onDismissRequest = { partToDelete.value = null },
            title = { Text("¿Quitar refacción?") },
            text = { Text("${part.quantity} x ${part.description}") },
            confirmButton = {
                RepairDeleteButton(scope, vm, part, orderId, deletingCharge, actionNotice, order, reception, bike, orderParts, services, diagnostic, discountText, partToDelete).Content()
            },
            dismissButton = { TextButton({ partToDelete.value = null }) { Text("Cancelar") } },
        )
    }
    serviceToDelete.value?.let { service ->
        AlertDialog(
            onDismissRequest = { serviceToDelete.value = null },
            title = { Text("¿Quitar servicio?") },
            text = { Text("${service.description} · ${money.format(service.price)}") },
            confirmButton = {
                BusyButton("Eliminar", deletingCharge.value, {
                    // Set before launching, so further taps are dropped by BusyButton while the
                    // delete runs.
                    deletingCharge.value = true
                    scope.launch {
                        try {
                            vm.repo.removeService(service)
                            actionNotice.value = "Servicio eliminado del desglose."
                            // orderParts and services are loaded snapshots, not collected streams,
                            // so the deleted service stays on screen and in the totals until
                            // reload runs.
                            reload()
                            // The dialog closes only after the delete and the reload complete.
                            serviceToDelete.value = null
                        } finally {
                            // Clears the busy flag whether the delete succeeded or threw.
                            deletingCharge.value = false
                        }
                    }
                }, modifier = Modifier.widthIn(min = 140.dp))
            },
            dismissButton = { TextButton({ serviceToDelete.value = null }) { Text("Cancelar") } },
        )
    }
}
