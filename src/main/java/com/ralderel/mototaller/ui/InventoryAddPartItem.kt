/*
 * Adds a form item to a lazy list for registering a new part. Every field's text lives in
 * caller-owned mutable state. The save button builds a PartEntity from that state inside
 * vm.launch, passes it to vm.repo.addPart, then clears the form.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.ralderel.mototaller.data.PartEntity

internal fun LazyListScope.inventoryAddPartItem(
    vm: WorkshopViewModel,
    code: MutableState<String>,
    saving: MutableState<Boolean>,
    name: MutableState<String>,
    stock: MutableState<String>,
    buy: MutableState<String>,
    sale: MutableState<String>,
) {
    item {
        Section("Alta de refacción", "Registra existencias y precios antes de usarlas en una reparación.") {
            // Fields are disabled while a save runs, so the values read when building the entity
            // cannot be edited mid-save.
            LabeledField("Código", code.value, { code.value = it }, enabled = !saving.value)
            LabeledField("Nombre", name.value, { name.value = it }, enabled = !saving.value)
            LabeledField("Existencia", stock.value, { stock.value = it }, enabled = !saving.value)
            LabeledField("Precio compra", buy.value, { buy.value = it }, enabled = !saving.value)
            LabeledField("Precio venta", sale.value, { sale.value = it }, enabled = !saving.value)
            BusyButton(
                "Guardar refacción",
                saving.value,
                onClick = {
                    if (!saving.value && name.value.isNotBlank()) {
                        // The saving check stops a second tap from starting a duplicate save; only
                        // the name is required, and the code may be blank.
                        saving.value = true
                        vm.launch {
                            try {
                                // Unparseable numbers fall back to zero, e.g. stock "12a" becomes
                                // 0 and buy price "abc" becomes 0.0.
                                vm.repo.addPart(
                                    PartEntity(
                                        code = code.value.trim(),
                                        name = name.value.trim(),
                                        stock = stock.value.toIntOrNull() ?: 0,
                                        buyPrice = buy.value.toDoubleOrNull() ?: 0.0,
                                        salePrice = sale.value.toDoubleOrNull() ?: 0.0,
                                    )
                                )
                                // The form resets only if addPart returns without throwing; on
                                // failure the entered values stay for a retry.
                                name.value = ""
                                code.value = ""
                                stock.value = "0"
                                buy.value = "0"
                                sale.value = "0"
                            } finally {
                                // Re-enable the form whether the save succeeded or failed
                                saving.value = false
                            }
                        }
                    }
                },
                enabled = name.value.isNotBlank(),
            )
        }
    }
}
