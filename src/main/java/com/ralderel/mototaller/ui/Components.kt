/*
 * Small reusable Compose pieces and a peso formatter shared by the screens. They hold no data of
 * their own apart from the picker's open flag and the signature pad's stroke in progress. Values
 * come in as parameters, and changes go out through callbacks or, for the pad, into the caller's
 * stroke list.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import java.util.Locale

/** Mexican pesos, as the PDFs print them: 1500.0 is "$1,500.00". */
internal val money: NumberFormat = NumberFormat.getCurrencyInstance(Locale("es", "MX"))

/** A card with a title, an optional subtitle and its content below. */
@Composable
internal fun Section(title: String, subtitle: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            if (subtitle != null) {
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // content runs in the Column's scope, so its children get the same 8 dp spacing as the
            // title.
            content()
        }
    }
}

/**
 * A controlled field: it shows only the value passed in, so a caller that does not store the text
 * from onValueChange leaves the field unchanged while the user types.
 */
@Composable
internal fun LabeledField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean = true,
    singleLine: Boolean = true,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        enabled = enabled,
        singleLine = singleLine,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** A button showing "label: choice" that opens the options in a dropdown menu. */
@Composable
internal fun <T> Picker(
    label: String,
    options: List<T>,
    selected: T?,
    display: (T) -> String,
    onSelect: (T) -> Unit,
    enabled: Boolean = true,
) {
    // Remembered per Picker instance; the menu starts closed.
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
            // With nothing selected the button reads, for example, "Marca: Seleccionar"; after a
            // choice it shows display(choice) instead.
            Text("$label: ${selected?.let(display) ?: "Seleccionar"}")
        }
        // Tapping outside closes the menu without calling onSelect.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each item closes the menu before handing its option to onSelect.
            options.forEach { option ->
                DropdownMenuItem(text = { Text(display(option)) }, onClick = { open = false; onSelect(option) })
            }
        }
    }
}

/** Shows a progress indicator while busy, and ignores taps then. */
@Composable
internal fun BusyButton(
    text: String,
    busy: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    enabled: Boolean = true,
) {
    // The button keeps its enabled look while busy; only the click is dropped. Callers set busy
    // before starting async work and clear it when the work ends.
    Button(onClick = { if (!busy) onClick() }, enabled = enabled, modifier = modifier) {
        if (busy) {
            // A 16 dp spinner with an 8 dp gap sits before the text.
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text(text)
    }
}

/** Each drag adds one stroke, the list of points it passed through, to strokes. */
@Composable
internal fun SignaturePad(strokes: SnapshotStateList<List<Offset>>) {
    // Points of the drag in progress; they move into strokes only when the drag ends.
    var current by remember { mutableStateOf(emptyList<Offset>()) }
    // Committed strokes plus the one in progress are drawn on a fixed 160 dp white box, so the pad
    // repaints while the finger moves.
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(160.dp)
            .background(Color.White)
            .border(1.dp, Color.Gray)
            .semantics { contentDescription = "Área de firma" }
            .pointerInput(strokes) {
                // current + point builds a new list on each move, which changes the state and
                // makes the canvas redraw; a cancelled drag is discarded without touching strokes.
                detectDragGestures(
                    onDragStart = { current = listOf(it) },
                    onDrag = { change, _ -> current = current + change.position },
                    onDragEnd = { strokes.add(current); current = emptyList() },
                    onDragCancel = { current = emptyList() },
                )
            }
    ) {
        (strokes + listOf(current)).filter { it.isNotEmpty() }.forEach { stroke ->
            val path = Path().apply {
                // Empty strokes are filtered out just before, so first() always has a point to
                // start from.
                moveTo(stroke.first().x, stroke.first().y)
                stroke.drop(1).forEach { lineTo(it.x, it.y) }
            }
            // The stroke width is 6 pixels, not dp, so lines look thinner on denser screens; round
            // caps soften the ends.
            drawPath(path, Color.Black, style = Stroke(width = 6f, cap = StrokeCap.Round))
        }
    }
}
