/*
 * Renders the new-customer form: three text fields, a save button and a notice line. All values,
 * the saving flag and the notice live in caller-owned MutableState objects, read here and written
 * back from callbacks. Saving launches through the view model and calls the repository.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.CustomerFormItem(
    vm: WorkshopViewModel,
    nameState: MutableState<String>,
    savingState: MutableState<Boolean>,
    phoneState: MutableState<String>,
    waState: MutableState<String>,
    noticeState: MutableState<String>,
) {
    // These snapshots only feed the display; the remembered click handler reads the states again,
    // so it never uses stale text.
    val name = nameState.value
    val saving = savingState.value
    val phone = phoneState.value
    val wa = waState.value
    val notice = noticeState.value
    Section("Alta de cliente", "Los clientes se registran aquí y después solo se seleccionan en recepción.") {
        LabeledField(label = "Nombre", value = name, onValueChange = { nameState.value = it }, enabled = !saving)
        LabeledField(label = "Teléfono", value = phone, onValueChange = { phoneState.value = it }, enabled = !saving)
        LabeledField(label = "WhatsApp", value = wa, onValueChange = { waState.value = it }, enabled = !saving)
        BusyButton(
            text = "Guardar cliente",
            busy = saving,
            enabled = name.isNotBlank(),
            onClick = remember(vm) {
                {
                    // Ignore taps while a save is still running
                    if (!savingState.value && nameState.value.isNotBlank()) {
                        // Setting the flag before launching disables the fields, shows the button
                        // as busy and makes a repeated tap fail the guard above.
                        savingState.value = true
                        noticeState.value = ""
                        vm.launch {
                            try {
                                // If addCustomer throws, the fields and notice stay unchanged, and
                                // finally still clears the saving flag.
                                vm.repo.addCustomer(nameState.value, phoneState.value, waState.value)
                                nameState.value = ""
                                phoneState.value = ""
                                waState.value = ""
                                noticeState.value = "Cliente guardado. Los toques repetidos ya no generan registros duplicados."
                            } finally {
                                savingState.value = false
                            }
                        }
                    }
                }
            },
        )
        if (notice.isNotBlank()) {
            Text(notice, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
        }
    }
}
