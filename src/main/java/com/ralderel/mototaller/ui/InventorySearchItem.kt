/*
 * Adds a lazy-list item with a labeled search field bound to the shared search text.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

internal fun LazyListScope.inventorySearchItem(search: MutableState<String>) {
    item {
        LabeledField("Buscar refacción", search.value, { search.value = it })
    }
}
