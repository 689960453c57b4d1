/*
 * Renders the intake-condition fields of a reception form as one lazy-list item, reading and
 * writing state holders owned by the caller so the entered values live outside this class. Each
 * field writes its new value straight back into its own holder, and every input is disabled while
 * the saving flag is true.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class ReceptionConditionsItem(
    private val km: MutableState<String>,
    private val saving: MutableState<Boolean>,
    private val fuel: MutableFloatState,
    private val keys: MutableState<String>,
    private val fault: MutableState<String>,
    private val requested: MutableState<String>,
    private val condition: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Section("Condiciones de ingreso") {
            LabeledField("Kilometraje", km.value, onValueChange = { km.value = it }, enabled = !saving.value)
            // toInt truncates the float, but the slider below snaps to its steps, so the label
            // only shows 0, 25, 50, 75 or 100.
            Text("Combustible: ${fuel.floatValue.toInt()}%")
            // Three steps split 0..100 into four equal intervals, giving five stops: 0, 25, 50,
            // 75, 100.
            Slider(
                value = fuel.floatValue,
                onValueChange = { fuel.floatValue = it },
                valueRange = 0f..100f,
                steps = 3,
                enabled = !saving.value
            )
            LabeledField("Número de llaves", keys.value, onValueChange = { keys.value = it }, enabled = !saving.value)
            // The free-text fields here and below turn off singleLine so longer descriptions can
            // wrap onto several lines.
            LabeledField(
                "Falla reportada",
                fault.value,
                onValueChange = { fault.value = it },
                singleLine = false,
                enabled = !saving.value
            )
            LabeledField(
                "Trabajo solicitado",
                requested.value,
                onValueChange = { requested.value = it },
                singleLine = false,
                enabled = !saving.value
            )
            LabeledField(
                "Daños / condiciones / accesorios",
                condition.value,
                onValueChange = { condition.value = it },
                singleLine = false,
                enabled = !saving.value
            )
        }
    }
}
