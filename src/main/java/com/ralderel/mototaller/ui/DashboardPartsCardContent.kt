/*
 * Inventory summary card body: it reads the parts list from the given State during composition, so
 * it recomposes when the list changes, and it counts parts with a stock of zero or below as out of
 * stock.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralderel.mototaller.data.PartEntity

@Composable
internal fun DashboardPartsCardContent(ps: State<List<PartEntity>>) {
    val parts = ps.value
    Column(Modifier.padding(16.dp)) {
        Text("Inventario", style = MaterialTheme.typography.titleMedium)
        Text("Refacciones registradas: ${parts.size}")
        Text("Sin existencia: ${parts.count { it.stock <= 0 }}")
    }
}
