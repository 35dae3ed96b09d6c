/*
 * Robolectric tests of the lockdown path: the home screen's start button, the accessibility
 * service bringing LockdownActivity up over other apps, the Allowlist check, Do Not Disturb
 * restore and LockdownController.raiseLockScreen. The two rules share a fixed order: the setup
 * resource runs first, so setupComplete is already stored when the compose rule launches
 * MainActivity. The test body then drives the UI or calls the code directly and checks what
 * StateStore, EventLog, NotificationManager and the started-activity record hold.
 */
package com.quadelio.app.lock

import android.app.NotificationManager
import android.app.NotificationManager.INTERRUPTION_FILTER_ALARMS as ALARMS
import android.app.NotificationManager.INTERRUPTION_FILTER_PRIORITY as PRIORITY
import android.content.ContextWrapper
import android.telecom.TelecomManager
import android.view.accessibility.AccessibilityEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadelio.app.Grants
import com.quadelio.app.Grants.app
import com.quadelio.app.MainActivity
import com.quadelio.app.core.EventLog
import com.quadelio.app.core.LockState
import com.quadelio.app.core.StateStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LockdownTest {
    /**
     * Order 0 runs ahead of the order-1 compose rule, so the flag is stored before MainActivity is
     * created and reads it.
     */
    @get:Rule(order = 0) val setup = object : ExternalResource() {
        override fun before() { Grants.all(); StateStore(app).setupComplete = true }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A new StateStore is built on every access, so each read goes back to the store rather than
     * to an object held by the test.
     */
    private val store get() = StateStore(app)
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    /**
     * nextStartedActivity takes the intent off the shadow's queue, so a second call sees the next
     * start or null; the safe calls give null when nothing was started.
     */
    private fun started(c: ContextWrapper = app) = shadowOf(c).nextStartedActivity?.component?.className

    @Test fun startLockdownFromHome() {
        // Starting from ALARMS makes the checks below distinguish the filter lockdown sets
        // (PRIORITY) from the one it saved to restore later.
        nm.setInterruptionFilter(ALARMS)
        rule.onNodeWithText("Start lockdown").performScrollTo().performClick()
        assertEquals(LockState.DRIVING, store.state)
        assertTrue(EventLog.Kind.LOCKDOWN_ENTER in EventLog.entries(app).map { it.kind })
        assertEquals(PRIORITY, nm.currentInterruptionFilter)
        assertEquals(ALARMS, store.previousInterruptionFilter)
        assertEquals(LockdownActivity::class.java.name, started())
    }

    /**
     * While the state is not DRIVING, a foreground app starts nothing. In DRIVING, the stored
     * navigation package is let through and any other package raises the screen and logs a
     * "blocked" entry naming it.
     */
    @Test fun enforcementRaisesDrivingScreenOverOtherAppsOnly() {
        val service = Robolectric.setupService(QuadelioAccessibilityService::class.java)
        fun open(pkg: String) = service.onAccessibilityEvent(
            AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })
        store.navPackage = "com.maps"
        open("com.game")
        assertNull(started(service))
        store.state = LockState.DRIVING
        open("com.maps")
        assertNull(started(service))
        open("com.game")
        assertEquals(LockdownActivity::class.java.name, started(service))
        assertEquals("com.game", EventLog.entries(app).first { it.kind == "blocked" }.detail)
    }

    @Test fun allowlist() {
        store.navPackage = "com.maps"
        shadowOf(app.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage("com.dialer")
        // The package name is the assertion message, so a failure says which one of the app
        // itself, navPackage and the default dialer was refused.
        for (p in listOf(app.packageName, "com.maps", "com.dialer")) assertTrue(p, Allowlist.isAllowed(app, p, null))
        assertFalse(Allowlist.isAllowed(app, "com.game", null))
        assertFalse(Allowlist.isAllowed(app, null, null))
    }

    @Test fun dndRestorePutsBackSavedFilterOnlyWithAccess() {
        store.previousInterruptionFilter = ALARMS
        nm.setInterruptionFilter(PRIORITY)
        // Without notification policy access, restore leaves PRIORITY in place; once access is
        // granted, it puts back the saved ALARMS.
        shadowOf(nm).setNotificationPolicyAccessGranted(false)
        DriveDnd.restore(app)
        assertEquals(PRIORITY, nm.currentInterruptionFilter)
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        DriveDnd.restore(app)
        assertEquals(ALARMS, nm.currentInterruptionFilter)
    }

    @Test fun raiseLockScreenUnforcedLeavesScreenInFront() {
        // The activity is already set up and in front, so the one-argument call should start
        // nothing, while passing true forces a new start.
        val screen = Robolectric.buildActivity(LockdownActivity::class.java).setup()
        LockdownController.raiseLockScreen(app)
        assertNull(started())
        LockdownController.raiseLockScreen(app, true)
        assertEquals(LockdownActivity::class.java.name, started())
        screen.pause()
    }
}
