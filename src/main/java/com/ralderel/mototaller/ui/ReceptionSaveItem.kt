/*
 * Renders the reception form's save button and starts the save. The button is enabled only when
 * both a customer and a motorcycle are selected. A click sets the shared saving flag, then
 * launches saveReception in the given scope, passing the caller's form state holders and the
 * selected customer and bike.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import com.ralderel.mototaller.data.BrandEntity
import com.ralderel.mototaller.data.CustomerEntity
import com.ralderel.mototaller.data.ModelEntity
import com.ralderel.mototaller.data.MotorcycleEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReceptionSaveItem(
    private val scope: CoroutineScope,
    private val context: Context,
    private val vm: WorkshopViewModel,
    private val brands: State<List<BrandEntity>>,
    private val models: State<List<ModelEntity>>,
    private val onSaved: () -> Unit,
    private val saving: MutableState<Boolean>,
    private val customer: MutableState<CustomerEntity?>,
    private val motorcycle: MutableState<MotorcycleEntity?>,
    private val strokes: SnapshotStateList<List<Offset>>,
    private val photos: SnapshotStateList<Pair<String, String>>,
    private val km: MutableState<String>,
    private val fuel: MutableFloatState,
    private val keys: MutableState<String>,
    private val fault: MutableState<String>,
    private val requested: MutableState<String>,
    private val condition: MutableState<String>,
) {
    @Composable
    fun Content() {
        // Reading the flag during composition makes the button recompose with its busy look
        // whenever saving changes.
        val actionIsBusy = saving.value
        // The click lambda is kept across recompositions for the same dependencies. It reads
        // saving, customer and motorcycle through .value when invoked, so it sees current values
        // without them being keys. A click while saving is true does nothing.
        val action = remember(scope, context, vm, brands, models, onSaved) { { if (!saving.value) {
            val selectedCustomer = customer.value
            val selectedBike = motorcycle.value
            // Mark as saving before launching so repeated taps are ignored.
            if (selectedCustomer != null && selectedBike != null) { saving.value = true; scope.launch { saveReception(context, strokes, vm, selectedCustomer, selectedBike, photos, onSaved, km, fuel, keys, fault, requested, condition, brands, models, saving) } }
        } } }
        // The enabled check repeats the lambda's null test, so a missing selection gives no save
        // either way.
        BusyButton("Guardar recepción y generar PDF", actionIsBusy, action, enabled = customer.value != null && motorcycle.value != null)
    }
}
