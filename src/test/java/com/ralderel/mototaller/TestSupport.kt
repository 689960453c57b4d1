package com.ralderel.mototaller

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.core.content.FileProvider
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import kotlinx.coroutines.runBlocking

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

val AppRule.repo get() = activity.vm.repo

fun <T> AppRule.db(block: suspend () -> T): T = runBlocking { block() }

fun AppRule.openTab(label: String) {
    onNode(hasText(label) and hasClickAction()).performScrollTo().performClick()
    waitForIdle()
}

/** Waits for text that appears after Room's background work. */
fun AppRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun AppRule.tap(text: String, substring: Boolean = false): SemanticsNodeInteraction =
    onNodeWithText(text, substring).performClick()

/** Types into the text field with this label. */
fun AppRule.type(label: String, text: String) = onNodeWithText(label).performTextInput(text)

/** Opens the picker whose button starts with label and chooses option. */
fun AppRule.pick(label: String, option: String) {
    tap("$label: ", substring = true)
    tap(option)
}

/** Rows of a query on the app's database, each column as text. */
fun AppRule.query(sql: String, vararg args: String): List<List<String?>> =
    SQLiteDatabase.openDatabase(activity.getDatabasePath("mototaller.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
        db.rawQuery(sql, args).use { c -> List(c.count) { c.moveToPosition(it); List(c.columnCount) { i -> c.getString(i) } } }
    }

/** Every activity the app started, oldest first. */
fun AppRule.startedActivities(): List<Intent> =
    generateSequence { shadowOf(activity).nextStartedActivity }.toList()

/** Returns a real image for the camera intent started last, written where the app asked. */
fun AppRule.returnCameraPhoto() {
    val intent = shadowOf(activity).nextStartedActivityForResult.intent
    val uri = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
    activity.contentResolver.openOutputStream(uri)!!.use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null)
}

/** Returns a picked image, as a content Uri, for the gallery intent started last. */
fun AppRule.returnGalleryPhoto() {
    val intent = shadowOf(activity).nextStartedActivityForResult.intent
    val file = File(activity.filesDir, "pdf/galeria.png").apply { parentFile!!.mkdirs() }
    file.outputStream().use { Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    val uri = FileProvider.getUriForFile(activity, "com.ralderel.mototaller.files", file)
    shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(uri))
}

fun AppRule.sign() = onNodeWithContentDescription("Área de firma").performTouchInput { swipe(Offset(20f, 20f), Offset(200f, 120f)) }

/**
 * FileProvider keeps its roots in a static cache, but Robolectric gives every test a new filesDir:
 * tests that share files clear it first.
 */
fun clearFileProviderCache() = (ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache")).clear()
