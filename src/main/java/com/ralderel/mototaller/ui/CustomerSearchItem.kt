/*
 * Shows the customer search field bound to caller-owned state, so each keystroke updates
 * searchState for whatever code reads it.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.CustomerSearchItem(
    searchState: MutableState<String>,
) {
    val value = searchState.value
    LabeledField(label = "Buscar cliente", value = value, onValueChange = { searchState.value = it })
}
