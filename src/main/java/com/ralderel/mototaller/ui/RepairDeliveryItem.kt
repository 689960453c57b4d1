/*
 * Puts the work order's delivery and signature content inside a titled section, as one item that
 * can be invoked like a function. Construction captures the order, the reception and the shared
 * Compose state holders. invoke passes all of them unchanged to RepairDeliveryContent, so this
 * class adds no logic beyond the section title.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import com.ralderel.mototaller.data.BrandEntity
import com.ralderel.mototaller.data.CustomerEntity
import com.ralderel.mototaller.data.ModelEntity
import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkOrderPartEntity
import com.ralderel.mototaller.data.WorkOrderServiceEntity
import kotlinx.coroutines.CoroutineScope

/**
 * The fields mirror the parameters of RepairDeliveryContent, so adding or removing one there means
 * changing both this constructor and the call below.
 */
internal class RepairDeliveryItem(
    private val scope: CoroutineScope,
    private val vm: WorkshopViewModel,
    private val o: WorkOrderEntity,
    private val orderId: String,
    private val strokes: SnapshotStateList<List<Offset>>,
    private val context: Context,
    private val r: ReceptionEntity,
    private val customers: State<List<CustomerEntity>>,
    private val brands: State<List<BrandEntity>>,
    private val models: State<List<ModelEntity>>,
    private val discountText: MutableState<String>,
    private val applyingDiscount: MutableState<Boolean>,
    private val delivering: MutableState<Boolean>,
    private val paymentMethod: MutableState<String>,
    private val actionNotice: MutableState<String>,
    private val order: MutableState<WorkOrderEntity?>,
    private val reception: MutableState<ReceptionEntity?>,
    private val bike: MutableState<MotorcycleEntity?>,
    private val orderParts: MutableState<List<WorkOrderPartEntity>>,
    private val services: MutableState<List<WorkOrderServiceEntity>>,
    private val diagnostic: MutableState<String>,
    private val sharingNote: MutableState<Boolean>,
) {
    /**
     * As an operator invoke, an instance is called like a function, for example item(this) inside
     * a lazy list item block.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Section("Entrega y firma") {
                    // The arguments are positional, so their order must match the callee's
                    // parameters. Several share a type (five MutableState<String>, three
                    // MutableState<Boolean>), so a swapped pair would still compile.
                    RepairDeliveryContent(o, vm, r, customers, brands, models, context, scope, orderId, strokes, discountText, applyingDiscount, delivering, paymentMethod, actionNotice, order, reception, bike, orderParts, services, diagnostic, sharingNote)
                }
    }
}
