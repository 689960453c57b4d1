/*
 * Runs the app as one activity that shows a scrollable tab row above whichever workshop screen is
 * selected. Every screen composable receives the same WorkshopViewModel. The viewModels delegate
 * creates that ViewModel lazily, through a factory that builds the Room database and repository on
 * first access. The selected tab lives in rememberSaveable state, so it is restored after rotation
 * or when the activity is recreated from saved state, while the ViewModel carries the data across
 * configuration changes.
 */
package com.ralderel.mototaller

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.room.Room
import com.ralderel.mototaller.data.WorkshopDatabase
import com.ralderel.mototaller.data.WorkshopRepository
import com.ralderel.mototaller.ui.CustomersScreen
import com.ralderel.mototaller.ui.DashboardScreen
import com.ralderel.mototaller.ui.InventoryScreen
import com.ralderel.mototaller.ui.MotorcyclesScreen
import com.ralderel.mototaller.ui.OrdersScreen
import com.ralderel.mototaller.ui.ReceptionScreen
import com.ralderel.mototaller.ui.Screen
import com.ralderel.mototaller.ui.SettingsScreen
import com.ralderel.mototaller.ui.WorkshopViewModel

class MainActivity : ComponentActivity() {
    /** The database is built once, with the ViewModel that keeps it. */
    val vm: WorkshopViewModel by viewModels {
        // The factory's initializer runs only when the activity's ViewModel store has no
        // WorkshopViewModel yet, so a rotation reuses the existing instance and its repository
        // instead of building another database.
        viewModelFactory {
            initializer {
                // applicationContext is passed to both Room and the ViewModel, so neither keeps a
                // reference to this activity after it is destroyed.
                val db = Room.databaseBuilder(applicationContext, WorkshopDatabase::class.java, "mototaller.db").build()
                WorkshopViewModel(WorkshopRepository(db), applicationContext)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    var screen by rememberSaveable { mutableStateOf(Screen.DASHBOARD) }
                    Column {
                        // The tab index is the enum ordinal, which matches tab position because
                        // the tabs below are emitted in Screen.entries order.
                        ScrollableTabRow(selectedTabIndex = screen.ordinal) {
                            Screen.entries.forEach {
                                Tab(selected = it == screen, onClick = { screen = it }, text = { Text(label(it)) })
                            }
                        }
                        // weight(1f) gives the selected screen all the height left under the tab
                        // row.
                        Box(Modifier.weight(1f)) {
                            when (screen) {
                                Screen.DASHBOARD -> DashboardScreen(vm)
                                Screen.RECEPTION -> ReceptionScreen(vm)
                                Screen.CUSTOMERS -> CustomersScreen(vm)
                                Screen.MOTORCYCLES -> MotorcyclesScreen(vm)
                                Screen.INVENTORY -> InventoryScreen(vm)
                                Screen.ORDERS -> OrdersScreen(vm)
                                Screen.SETTINGS -> SettingsScreen(vm)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Spanish tab titles; as an expression this when must cover every Screen entry, so adding an
     * entry fails to compile until it gets a label here.
     */
    private fun label(screen: Screen) = when (screen) {
        Screen.DASHBOARD -> "Inicio"
        Screen.RECEPTION -> "Recepción"
        Screen.CUSTOMERS -> "Clientes"
        Screen.MOTORCYCLES -> "Motos"
        Screen.INVENTORY -> "Inventario"
        Screen.ORDERS -> "Órdenes"
        Screen.SETTINGS -> "Ajustes"
    }
}
