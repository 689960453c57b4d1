/*
 * Adds one lazy-list item that shows the given parts state inside a card tinted with the theme's
 * secondary container color.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.State
import com.ralderel.mototaller.data.PartEntity

internal fun LazyListScope.dashboardPartsItem(ps: State<List<PartEntity>>) {
    item {
        Card(
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
            content = { DashboardPartsCardContent(ps) },
        )
    }
}
