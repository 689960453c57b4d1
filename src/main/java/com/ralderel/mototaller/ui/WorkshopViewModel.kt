/*
 * Exposes the repository's customer, brand, model, motorcycle, part, order, reception and settings
 * streams as state flows for the UI, plus a helper that runs suspend work in the view model's
 * scope. Each flow starts with an empty list, or null for settings, and is collected from the
 * repository only while something observes it, with a five-second grace period.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralderel.mototaller.data.BrandEntity
import com.ralderel.mototaller.data.CustomerEntity
import com.ralderel.mototaller.data.ModelEntity
import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.PartEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.SettingsEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkshopRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class WorkshopViewModel(val repo: WorkshopRepository, val appContext: Context) : ViewModel() {
    /**
     * WhileSubscribed(5_000) keeps the upstream collection alive for five seconds after the last
     * collector leaves, so a quick resubscribe, such as after a configuration change, reuses the
     * current value instead of restarting the repository flow.
     */
    val customers: StateFlow<List<CustomerEntity>> =
        repo.customers.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val brands: StateFlow<List<BrandEntity>> =
        repo.brands.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val models: StateFlow<List<ModelEntity>> =
        repo.models.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val motorcycles: StateFlow<List<MotorcycleEntity>> =
        repo.motorcycles.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val parts: StateFlow<List<PartEntity>> =
        repo.parts.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val orders: StateFlow<List<WorkOrderEntity>> =
        repo.orders.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val receptions: StateFlow<List<ReceptionEntity>> =
        repo.receptions.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Null means no settings value has arrived yet, so readers must handle null before the first
     * emission.
     */
    val settings: StateFlow<SettingsEntity?> =
        repo.settings.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Runs the block in viewModelScope, so it is cancelled when the view model is cleared; the
     * returned Job lets callers cancel or await it.
     */
    fun launch(block: suspend () -> Unit): Job = viewModelScope.launch { block() }
}
