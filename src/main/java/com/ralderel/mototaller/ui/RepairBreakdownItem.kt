/*
 * Wraps the repair cost breakdown in a titled Section for one lazy list item. It forwards the
 * precomputed totals, the work order and the shared mutable states to RepairBreakdownContent.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkOrderPartEntity
import com.ralderel.mototaller.data.WorkOrderServiceEntity

/**
 * The MutableState fields belong to the caller, so any write the content makes to them is seen by
 * the caller and recomposes wherever they are read.
 */
internal class RepairBreakdownItem(
    private val partTotal: Double,
    private val svcTotal: Double,
    private val workOrder: WorkOrderEntity,
    private val total: Double,
    private val orderParts: MutableState<List<WorkOrderPartEntity>>,
    private val services: MutableState<List<WorkOrderServiceEntity>>,
    private val partToDelete: MutableState<WorkOrderPartEntity?>,
    private val deletingCharge: MutableState<Boolean>,
    private val serviceToDelete: MutableState<WorkOrderServiceEntity?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Section("Desglose", "Revisa los cargos antes de entregar. Puedes eliminar conceptos capturados por error.") {
            // Arguments are positional, so their order must match RepairBreakdownContent's
            // parameters. partTotal, svcTotal and total are all Double and would swap without a
            // compile error.
            RepairBreakdownContent(partTotal, svcTotal, workOrder, total, orderParts, services, partToDelete, deletingCharge, serviceToDelete)
        }
    }
}
