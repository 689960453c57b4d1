/*
 * Shows a heading with the number of customers in the list it receives, so the count reflects
 * whatever filtering the caller applied before passing it.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.ralderel.mototaller.data.CustomerEntity

@Composable
internal fun LazyItemScope.CustomerCountItem(
    filtered: List<CustomerEntity>,
) {
    Text("Clientes (${filtered.size})", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
}
