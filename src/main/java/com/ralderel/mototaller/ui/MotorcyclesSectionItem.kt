/*
 * Renders the motorcycle registration form as one lazy-list item, with owner, brand and model
 * pickers, four text fields, a save button, a status notice and a toggle for the registered-bike
 * list. All form state lives in State holders passed in by the caller. This class only reads and
 * writes them, and Compose recomposes when they change. Saving snapshots the selection and
 * launches a MotorcyclesSaveAction through the view model. savingBike locks the form while that
 * runs, and notice shows its message.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.ralderel.mototaller.data.BrandEntity
import com.ralderel.mototaller.data.CustomerEntity
import com.ralderel.mototaller.data.ModelEntity

/**
 * availableModels is a plain list rather than a State, so the Modelo picker shows exactly the list
 * this instance was built with.
 */
internal class MotorcyclesSectionItem(
    private val availableModels: List<ModelEntity>,
    private val vm: WorkshopViewModel,
    private val customers: State<List<CustomerEntity>>,
    private val owner: MutableState<CustomerEntity?>,
    private val brands: State<List<BrandEntity>>,
    private val brand: MutableState<BrandEntity?>,
    private val model: MutableState<ModelEntity?>,
    private val year: MutableState<String>,
    private val savingBike: MutableState<Boolean>,
    private val color: MutableState<String>,
    private val plate: MutableState<String>,
    private val vin: MutableState<String>,
    private val notice: MutableState<String>,
    private val showCatalog: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        Section(
            "Alta de motocicleta",
            "Aquí se concentran las motos. En recepción ya no se crean clientes, marcas ni modelos."
        ) {
            Picker(
                "Propietario",
                customers.value,
                owner.value,
                { it.name },
                { owner.value = it }
            )
            // Picking a brand clears the model, so a model chosen under the previous brand cannot
            // stay selected.
            Picker(
                "Marca",
                brands.value,
                brand.value,
                { it.name },
                { brand.value = it; model.value = null }
            )
            // The trailing brand check ties the model picker to a brand having been chosen first.
            Picker(
                "Modelo",
                availableModels,
                model.value,
                { it.name },
                { model.value = it },
                brand.value != null
            )
            // The text fields are disabled while savingBike is true, so their values cannot be
            // edited mid-save.
            LabeledField("Año", year.value, { year.value = it }, enabled = !savingBike.value)
            LabeledField("Color", color.value, { color.value = it }, enabled = !savingBike.value)
            LabeledField("Placas", plate.value, { plate.value = it }, enabled = !savingBike.value)
            LabeledField("VIN / Serie", vin.value, { vin.value = it }, enabled = !savingBike.value)

            // The click lambda is remembered per vm, so it is reused across recompositions. It
            // still sees current input because it reads each state's value only when tapped.
            BusyButton(
                "Guardar motocicleta",
                savingBike.value,
                remember(vm) {
                    {
                        // Copying the selections into locals lets the null checks smart-cast them
                        // and fixes the values handed to the action.
                        val selectedOwner = owner.value
                        val selectedBrand = brand.value
                        val selectedModel = model.value
                        // Ignore taps while a save is running or the selection is incomplete
                        if (!savingBike.value && selectedOwner != null && selectedBrand != null && selectedModel != null) {
                            // Setting savingBike before launching makes any further tap fail the
                            // guard above. Clearing notice hides the previous message.
                            savingBike.value = true
                            notice.value = ""

                            // The selections go in as values, while the text fields, notice and
                            // savingBike go in as State holders themselves.
                            vm.launch(
                                MotorcyclesSaveAction(
                                    vm = vm,
                                    selectedOwner = selectedOwner,
                                    selectedBrand = selectedBrand,
                                    selectedModel = selectedModel,
                                    year = year,
                                    color = color,
                                    plate = plate,
                                    vin = vin,
                                    notice = notice,
                                    savingBike = savingBike
                                )
                            )
                        }
                    }
                },
                enabled = owner.value != null && brand.value != null && model.value != null
            )
            // A blank notice renders nothing, so clearing it removes the message line.
            if (notice.value.isNotBlank()) {
                Text(
                    notice.value,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Each click flips showCatalog, and the label below follows its current value.
            OutlinedButton(
                onClick = { showCatalog.value = !showCatalog.value },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(if (showCatalog.value) "Ocultar motos registradas" else "Ver todas las motos registradas")
            }
        }
    }
}
