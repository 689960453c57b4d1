/*
 * Opens each of the seven tabs in turn and checks a text from that tab. It then draws the window's
 * decor view into a bitmap and writes it as a numbered PNG under target/screens.
 */
package com.ralderel.mototaller

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts the app, opens every tab and writes a picture of each to target/screens/. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test fun everyTabOpens() {
        val tabs = listOf(
            "Inicio" to "Refacciones registradas: 0", "Recepción" to "Cliente y motocicleta",
            "Clientes" to "Alta de cliente", "Motos" to "Alta de motocicleta", "Inventario" to "Alta de refacción",
            "Órdenes" to "Todavía no hay órdenes de trabajo.", "Ajustes" to "Datos del taller",
        )
        // Relative to the working directory of the test run; mkdirs leaves an existing directory
        // as it is.
        val dir = File("target/screens").apply { mkdirs() }
        tabs.forEachIndexed { i, (tab, content) ->
            app.openTab(tab)
            app.onNodeWithText(content).assertExists()
            val view = app.activity.window.decorView
            // Sized in pixels to the decor view as laid out.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The index prefix keeps the pictures in tab order, as in 1-Inicio.png.
            File(dir, "${i + 1}-$tab.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
