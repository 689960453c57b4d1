/*
 * Collects one vehicle reception on a single screen and hands it to ReceptionSaveItem for storing.
 * The inputs are the chosen customer and motorcycle, the conditions text, the fuel slider, photos
 * and a drawn signature, each held in remembered Compose state. Photos reach the list through
 * three launchers: the permission launcher starts the camera through receptionCamera, the
 * TakePicture launcher keeps the file held in pendingFile, and the gallery launcher copies a
 * picked image. After a successful save, onSaved puts every input back to its starting value.
 */
package com.ralderel.mototaller.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import com.ralderel.mototaller.data.CustomerEntity
import com.ralderel.mototaller.data.MotorcycleEntity
import java.io.File

@Composable
internal fun ReceptionScreen(vm: WorkshopViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val customers = vm.customers.collectAsState()
    val motorcycles = vm.motorcycles.collectAsState()
    val brands = vm.brands.collectAsState()
    val models = vm.models.collectAsState()
    val customer = remember { mutableStateOf<CustomerEntity?>(null) }
    val motorcycle = remember { mutableStateOf<MotorcycleEntity?>(null) }
    val km = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    // The fuel slider starts at 50, and onSaved resets it to 50. It is saved truncated to an Int,
    // so 50.7 is stored as 50.
    val fuel = remember { mutableFloatStateOf(50f) }
    // The keys count is kept as text. When saved, a blank or non-numeric value becomes 0.
    val keys = remember { mutableStateOf("1") }
    val fault = remember { mutableStateOf("") }
    val requested = remember { mutableStateOf("") }
    val condition = remember { mutableStateOf("") }
    // Each photo is a pair of category and absolute file path. The category is whatever
    // photoCategory holds when the photo arrives, not when the camera or picker was opened.
    val photos = remember { mutableStateListOf<Pair<String, String>>() }
    val photoCategory = remember { mutableStateOf("General") }
    val pendingFile = remember { mutableStateOf<File?>(null) }
    // Each inner list is one pen stroke, and the save step turns these points into the signature
    // image.
    val strokes = remember { mutableStateListOf<List<Offset>>() }

    // The TakePicture callback only reports success, so the target file has to be in pendingFile
    // before the camera opens. That file is added only when ok is true, and pendingFile is cleared
    // either way so a later result cannot reuse it.
    val take = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val file = pendingFile.value
        if (ok && file != null) photos.add(photoCategory.value to file.absolutePath)
        pendingFile.value = null
    }
    // The permission callback passes its own launcher to receptionCamera, so the variable is
    // declared before it is assigned.
    lateinit var cameraPermission: ManagedActivityResultLauncher<String, Boolean>
    cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) receptionCamera(context, take, cameraPermission, pendingFile)
    }
    // GetContent returns null when the picker is dismissed, and then nothing is added.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) photos.add(photoCategory.value to copyToNewImage(context, uri).absolutePath)
    }
    // saving is not reset here, because saveReception clears it in its finally block.
    val onSaved = {
        customer.value = null
        motorcycle.value = null
        km.value = ""
        fuel.floatValue = 50f
        keys.value = "1"
        fault.value = ""
        requested.value = ""
        condition.value = ""
        photos.clear()
        strokes.clear()
    }

    ScreenColumn {
        item {
            Section("Cliente y motocicleta", "Registra antes al cliente y su moto en sus pestañas.") {
                // Choosing a different customer clears the motorcycle, so a bike owned by the
                // previous customer cannot stay selected.
                Picker("Cliente", customers.value, customer.value, { it.name }, {
                    customer.value = it
                    motorcycle.value = null
                })
                // Only bikes whose customerId matches the chosen customer are offered, so the list
                // is empty until a customer is picked. The label is the brand and model names
                // found by id (blank when not found), then the plate.
                Picker(
                    "Motocicleta",
                    motorcycles.value.filter { it.customerId == customer.value?.id },
                    motorcycle.value,
                    { bike ->
                        val brand = brands.value.find { it.id == bike.brandId }?.name.orEmpty()
                        val model = models.value.find { it.id == bike.modelId }?.name.orEmpty()
                        "$brand $model · ${bike.plate}"
                    },
                    { motorcycle.value = it },
                    customer.value != null,
                )
            }
        }
        item { with(ReceptionConditionsItem(km, saving, fuel, keys, fault, requested, condition)) { invoke() } }
        item {
            Section("Fotos de ingreso") {
                with(ReceptionPhotosSection(photos, photoCategory, saving, context, take, cameraPermission, gallery, pendingFile)) { invoke() }
            }
        }
        item {
            Section("Firma del cliente") {
                SignaturePad(strokes)
                OutlinedButton({ strokes.clear() }, Modifier.fillMaxWidth()) { Text("Limpiar firma") }
            }
        }
        item {
            ReceptionSaveItem(scope, context, vm, brands, models, onSaved, saving, customer, motorcycle, strokes, photos, km, fuel, keys, fault, requested, condition).Content()
        }
    }
}
