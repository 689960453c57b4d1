/*
 * Holds the shared list layout and the main catalog screens. Each screen collects the view model's
 * flows as Compose state and keeps its form fields in remembered state. It then builds its
 * LazyColumn from item helpers that receive those state holders, so the helpers read and write the
 * fields directly. The search results are recomputed on every recomposition from the current
 * lists.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralderel.mototaller.data.BrandEntity
import com.ralderel.mototaller.data.CustomerEntity
import com.ralderel.mototaller.data.ModelEntity
import com.ralderel.mototaller.data.PartEntity

/** The scrolling column every screen lays its items in. */
@Composable
internal fun ScreenColumn(content: LazyListScope.() -> Unit) {
    // Every screen gets 16 dp of padding around its content and 12 dp between items.
    LazyColumn(
        Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/** One row of a list: a title and a line of detail, tappable when onClick is given. */
@Composable
internal fun ListRow(title: String, detail: String, onClick: (() -> Unit)? = null) {
    // The clickable modifier is added only when onClick is given, so rows without a handler do not
    // respond to taps.
    Card(Modifier.fillMaxWidth().let { if (onClick != null) it.clickable(onClick = onClick) else it }) {
        Column(Modifier.padding(12.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(detail, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
internal fun DashboardScreen(vm: WorkshopViewModel) {
    val parts = vm.parts.collectAsState()
    // dashboardPartsItem adds its items straight into the column's list scope.
    ScreenColumn { dashboardPartsItem(parts) }
}

@Composable
internal fun CustomersScreen(vm: WorkshopViewModel) {
    val customers = vm.customers.collectAsState()
    val name = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val phone = remember { mutableStateOf("") }
    val wa = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val search = remember { mutableStateOf("") }
    // The match ignores case on the name or the phone. An empty search matches everyone, since
    // every string contains "".
    val filtered = customers.value.filter {
        it.name.contains(search.value, ignoreCase = true) || it.phone.contains(search.value, ignoreCase = true)
    }
    ScreenColumn {
        item { CustomerFormItem(vm, name, saving, phone, wa, notice) }
        item { CustomerSearchItem(search) }
        item { CustomerCountItem(filtered) }
        // Keying by id lets Compose keep each row's identity when the filtered list changes.
        items(filtered, key = { it.id }) { ListRow(it.name, "Tel: ${it.phone} · WhatsApp: ${it.whatsapp}") }
    }
}

@Composable
internal fun MotorcyclesScreen(vm: WorkshopViewModel) {
    val customers = vm.customers.collectAsState()
    val brands = vm.brands.collectAsState()
    val models = vm.models.collectAsState()
    val motorcycles = vm.motorcycles.collectAsState()
    val owner = remember { mutableStateOf<CustomerEntity?>(null) }
    val brand = remember { mutableStateOf<BrandEntity?>(null) }
    val model = remember { mutableStateOf<ModelEntity?>(null) }
    val year = remember { mutableStateOf("") }
    val savingBike = remember { mutableStateOf(false) }
    val color = remember { mutableStateOf("") }
    val plate = remember { mutableStateOf("") }
    val vin = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val showCatalog = remember { mutableStateOf(false) }
    val newBrand = remember { mutableStateOf("") }
    val savingBrand = remember { mutableStateOf(false) }
    val newModel = remember { mutableStateOf("") }
    val savingModel = remember { mutableStateOf(false) }
    // Only the models of the selected brand are offered, and the list is empty while no brand is
    // chosen.
    val availableModels = models.value.filter { it.brandId == brand.value?.id }
    ScreenColumn {
        item {
            with(MotorcyclesSectionItem(availableModels, vm, customers, owner, brands, brand, model, year, savingBike, color, plate, vin, notice, showCatalog)) { Content() }
        }
        // The list of registered motorcycles appears only while showCatalog is true.
        if (showCatalog.value) {
            items(motorcycles.value, key = { it.id }) { bike ->
                val brandName = brands.value.find { it.id == bike.brandId }?.name.orEmpty()
                val modelName = models.value.find { it.id == bike.modelId }?.name.orEmpty()
                val ownerName = customers.value.find { it.id == bike.customerId }?.name.orEmpty()
                ListRow("$brandName $modelName ${bike.year}", "Placas: ${bike.plate} · Propietario: $ownerName")
            }
        }
        item { with(CatalogItem(vm, newBrand, savingBrand, brand, model, brands, newModel, savingModel)) { Content() } }
    }
}

@Composable
internal fun InventoryScreen(vm: WorkshopViewModel) {
    val parts = vm.parts.collectAsState()
    val code = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    // The stock, purchase price and sale price fields start as "0" rather than blank.
    val stock = remember { mutableStateOf("0") }
    val buy = remember { mutableStateOf("0") }
    val sale = remember { mutableStateOf("0") }
    val search = remember { mutableStateOf("") }
    // The match ignores case on the part name or code. An empty search lists every part.
    val found: List<PartEntity> = parts.value.filter {
        it.name.contains(search.value, ignoreCase = true) || it.code.contains(search.value, ignoreCase = true)
    }
    ScreenColumn {
        // Both helpers add their items directly to the list scope instead of being wrapped in
        // item.
        inventoryAddPartItem(vm, code, saving, name, stock, buy, sale)
        inventorySearchItem(search)
        items(found, key = { it.id }) {
            ListRow("${it.code} · ${it.name}", "Existencia: ${it.stock} · Venta: ${money.format(it.salePrice)}")
        }
    }
}

@Composable
internal fun SettingsScreen(vm: WorkshopViewModel) {
    val settings = vm.settings.collectAsState()
    val name = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val wa = remember { mutableStateOf("") }
    val warranty = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    // loaded stays true once set, so values arriving later from the flow do not replace what the
    // user has typed.
    val loaded = remember { mutableStateOf(false) }
    // The fields take the saved values once, when they first arrive; later edits stay.
    LaunchedEffect(settings.value) {
        val saved = settings.value
        // The effect restarts on each new settings value. A null value is skipped, so the fields
        // fill from the first non-null one.
        if (saved != null && !loaded.value) {
            name.value = saved.workshopName
            address.value = saved.address
            phone.value = saved.phone
            wa.value = saved.whatsapp
            warranty.value = saved.warrantyText
            loaded.value = true
        }
    }
    ScreenColumn { item { SettingsDataItem(name, address, phone, wa, warranty, vm, saving) } }
}
