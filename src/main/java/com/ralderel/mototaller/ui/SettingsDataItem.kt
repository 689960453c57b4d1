/*
 * Shows an editable workshop-details section inside a lazy list, binding each field both ways to a
 * state owned by the caller. One shared saving flag locks every field and sets the button's busy
 * look, and the button passes all five states to an asynchronous save through the view model.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.SettingsDataItem(
    name: MutableState<String>,
    address: MutableState<String>,
    phone: MutableState<String>,
    wa: MutableState<String>,
    warranty: MutableState<String>,
    vm: WorkshopViewModel,
    saving: MutableState<Boolean>,
) {
    Section("Datos del taller") {
        // Each change writes straight into the caller's state, so the later save reads whatever
        // was last typed.
        LabeledField("Nombre", name.value, { name.value = it }, enabled = !saving.value)
        LabeledField("Dirección", address.value, { address.value = it }, enabled = !saving.value)
        LabeledField("Teléfono", phone.value, { phone.value = it }, enabled = !saving.value)
        LabeledField("WhatsApp", wa.value, { wa.value = it }, enabled = !saving.value)
        // Warranty text is the only field allowed to span several lines.
        LabeledField(
            "Texto de garantía",
            warranty.value,
            { warranty.value = it },
            singleLine = false,
            enabled = !saving.value,
        )
        BusyButton(
            "Guardar configuración",
            saving.value,
            {
                // Ignore taps while a save is already running
                if (!saving.value) {
                    // The flag is raised before the coroutine is launched, so the fields lock and
                    // the guard above rejects repeat taps right away.
                    saving.value = true
                    // saveSettingsFromScreen clears the flag whether the save succeeds or fails,
                    // re-enabling the fields and the button.
                    vm.launch { saveSettingsFromScreen(vm, name, address, phone, wa, warranty, saving) }
                }
            },
        )
    }
}
