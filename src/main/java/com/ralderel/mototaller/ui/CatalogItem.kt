/*
 * Renders, as one lazy-list item, a catalog section for creating brands and models, using state
 * holders passed in by the caller so the selection is shared with it. Each add button starts work
 * through vm.launch, calls the repository and writes the result into brand or selectedModel. Each
 * add has its own saving flag, which disables its field and blocks repeat submissions until that
 * work ends.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ralderel.mototaller.data.BrandEntity
import com.ralderel.mototaller.data.ModelEntity

/**
 * Holds no state of its own: every value it shows or changes lives in the holders passed in, so
 * changes are seen by whoever created them.
 */
internal class CatalogItem(
    private val vm: WorkshopViewModel,
    private val newBrand: MutableState<String>,
    private val savingBrand: MutableState<Boolean>,
    private val brand: MutableState<BrandEntity?>,
    private val selectedModel: MutableState<ModelEntity?>,
    private val brands: State<List<BrandEntity>>,
    private val newModel: MutableState<String>,
    private val savingModel: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        Section(
                "Catálogo de marcas y modelos",
                "Las altas de catálogo se hacen aquí, no durante una recepción.",
            ) {
                LabeledField("Nueva marca", newBrand.value, { newBrand.value = it }, enabled = !savingBrand.value)
                BusyButton(
                    "Agregar marca",
                    savingBrand.value,
                    {
                        // The flag is checked again inside the handler, so a second tap that lands
                        // before recomposition disables the button starts no second add. Blank
                        // names are skipped.
                        if (!savingBrand.value && newBrand.value.isNotBlank()) {
                            savingBrand.value = true
                            vm.launch {
                                try {
                                    // The new brand becomes the current choice, and the model is
                                    // cleared because it belonged to the previous brand.
                                    brand.value = vm.repo.addBrand(newBrand.value)
                                    selectedModel.value = null
                                    newBrand.value = ""
                                } finally {
                                    // Runs even when the add throws, so the field and button never
                                    // stay locked.
                                    savingBrand.value = false
                                }
                            }
                        }
                    },
                    enabled = newBrand.value.isNotBlank(),
                )
                HorizontalDivider()
                Picker(
                    "Marca para el nuevo modelo",
                    brands.value,
                    brand.value,
                    { it.name },
                    {
                        brand.value = it
                        // A model from another brand must not stay selected after switching.
                        selectedModel.value = null
                    },
                )
                LabeledField(
                    "Nuevo modelo",
                    newModel.value,
                    { newModel.value = it },
                    enabled = !savingModel.value,
                )
                BusyButton(
                    "Agregar modelo",
                    savingModel.value,
                    {
                        // Copied to a local so the launched work uses the brand chosen at tap
                        // time, even if the picker changes before it runs. The null check also
                        // smart-casts it.
                        val foundBrand = brand.value
                        if (!savingModel.value && foundBrand != null && newModel.value.isNotBlank()) {
                            savingModel.value = true
                            vm.launch {
                                try {
                                    selectedModel.value = vm.repo.addModel(foundBrand.id, newModel.value)
                                    // Only the model draft is cleared; the brand stays selected so
                                    // several models can be added in a row.
                                    newModel.value = ""
                                } finally {
                                    savingModel.value = false
                                }
                            }
                        }
                    },
                    enabled = brand.value != null && newModel.value.isNotBlank(),
                )
            }

    }
}
