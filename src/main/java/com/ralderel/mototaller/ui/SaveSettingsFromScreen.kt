/*
 * Saves the settings form's current text fields as one settings record, then clears the saving
 * flag.
 */
package com.ralderel.mototaller.ui

import androidx.compose.runtime.MutableState
import com.ralderel.mototaller.data.SettingsEntity

internal suspend fun saveSettingsFromScreen(vm: WorkshopViewModel, name: MutableState<String>, address: MutableState<String>, phone: MutableState<String>, wa: MutableState<String>, warranty: MutableState<String>, saving: MutableState<Boolean>) {
    try {
        vm.repo.saveSettings(SettingsEntity(workshopName = name.value, address = address.value, phone = phone.value, whatsapp = wa.value, warrantyText = warranty.value))
    } finally {
        // This runs in finally, so the flag is reset even when the save throws, and the exception
        // still reaches the caller.
        saving.value = false
    }
}
