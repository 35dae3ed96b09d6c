/*
 * Robolectric tests of the home screen. The tests vary the stored grants, lock state and
 * manufacturer before launch, then check the status text and which settings or guide intent each
 * button starts. Each test sets up state first and calls open() after, since the screen reads that
 * state when it starts.
 */
package com.quadelio.app.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadelio.app.Grants
import com.quadelio.app.MainActivity
import com.quadelio.app.core.LockState
import com.quadelio.app.core.StateStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(AndroidJUnit4::class)
class HomeScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Built when the test class is constructed, so setupComplete is stored before any test
     * launches MainActivity.
     */
    private val store = StateStore(Grants.app).apply { setupComplete = true }

    private fun open() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Takes the first node with the label, since a label may appear on several rows. It returns
     * the intent taken off the app's started-activity queue, or null if the click started nothing.
     */
    private fun click(label: String): Intent {
        rule.onAllNodesWithText(label)[0].performScrollTo().performClick()
        return shadowOf(Grants.app).nextStartedActivity
    }

    @Test
    fun missingRequiredGrantsAreListedWithButtonsToTheirScreens() {
        open()
        rule.onNodeWithText("Not protecting you").assertExists()
        // No Grants call runs in this test, so the count reflects the screen's start state with
        // nothing granted.
        rule.onNodeWithText("12 things to fix").assertExists()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, click("Open accessibility settings").action)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, click("Allow display over apps").action)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, click("Fix in app settings").action)
    }

    @Test
    fun warnOnlyGivesGapsAndSettingsAndDiagnosticsComeBackHome() {
        Grants.required()
        open()
        // With only Grants.required() applied, the screen reports gaps rather than full
        // monitoring.
        rule.onNodeWithText("Monitoring, with gaps").assertExists()
        rule.onNodeWithText("Choose a maps app").performScrollTo().performClick()
        rule.onNodeWithText("Navigation app").assertExists()
        Espresso.pressBack()
        rule.onNodeWithText("Diagnostics").performScrollTo().performClick()
        rule.onNodeWithText("Clear log").assertExists()
        Espresso.pressBack()
        rule.onNodeWithText("Monitoring, with gaps").assertExists()
    }

    @Test
    fun resumeMonitoringButtonEndsThePause() {
        store.state = LockState.SUSPENDED
        // A pause stamped just now is still current at launch, so only the button ends it.
        store.suspendedAt = System.currentTimeMillis()
        open()
        rule.onNodeWithText("Resume monitoring").performClick()
        assertEquals(LockState.IDLE, store.state)
        rule.onNodeWithText("Resume monitoring").assertDoesNotExist()
    }

    @Test
    fun stalePauseEndsOnOpenAndFullSetupShowsMonitoring() {
        Grants.all()
        Grants.fix(0f)
        store.navPackage = "com.maps"
        store.state = LockState.SUSPENDED
        // 5 × 3,600,000 ms is five hours back. Opening the screen treats this pause as stale and
        // sets the state to IDLE without a click.
        store.suspendedAt = System.currentTimeMillis() - 5 * 3_600_000L
        open()
        rule.onNodeWithText("Monitoring").assertExists()
        assertEquals(LockState.IDLE, store.state)
    }

    @Test
    fun manufacturerRowOpensItsScreenOrElseTheGuide() {
        // For this manufacturer, the first click targets a component in com.miui.securitycenter.
        ShadowBuild.setManufacturer("Xiaomi")
        open()
        val oem = "Open manufacturer settings"
        assertEquals("com.miui.securitycenter", click(oem).component?.packageName)
        val guide = Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/xiaomi"))
        shadowOf(Grants.app.packageManager).addResolveInfoForIntent(guide, ResolveInfo().apply { activityInfo = ActivityInfo() })
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for intents
        // that no activity resolves. The security-center intent then fails, and the second click
        // must fall back to the guide URL registered just above.
        shadowOf(Grants.app).checkActivities(true)
        assertEquals(guide.data, click(oem).data)
    }
}
