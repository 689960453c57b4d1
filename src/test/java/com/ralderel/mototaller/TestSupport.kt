package com.ralderel.mototaller

import androidx.compose.ui.test.SemanticsNodeInteraction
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
