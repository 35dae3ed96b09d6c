/*
 * Robolectric UI test of the diagnostics log: two entries are recorded before launch, and the
 * screen must list the later one above the earlier one. After that, clearing empties the list, and
 * Back returns to the home screen.
 */
package com.quadelio.app.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadelio.app.Grants
import com.quadelio.app.MainActivity
import com.quadelio.app.core.EventLog
import com.quadelio.app.core.StateStore
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DiagnosticsScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun logIsShownNewestFirstAndCanBeCleared() {
        // Set before launch so MainActivity opens on the home screen, where the Diagnostics entry
        // is.
        StateStore(Grants.app).setupComplete = true
        EventLog.record(Grants.app, EventLog.Kind.BOOT, "older")
        EventLog.record(Grants.app, EventLog.Kind.ERROR, "newer")
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Diagnostics").performScrollTo().performClick()
        // A smaller top edge in root coordinates means higher on screen, so newer < older means
        // newest first.
        fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
        assertTrue(top("newer") < top("older"))
        rule.onNodeWithText("Clear log").performClick()
        rule.onNodeWithText("Nothing recorded yet.").assertExists()
        rule.onNodeWithText("Back").performScrollTo().performClick()
        rule.onNodeWithText("Start lockdown").assertExists()
    }
}
