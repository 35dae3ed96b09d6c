package com.quadelio.app.core

import android.Manifest
import android.app.NotificationManager
import android.os.PowerManager
import android.provider.Settings
import com.quadelio.app.Grants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val app = Grants.app

    @Test
    fun stateStoreDefaultsAndValuesSurviveANewStore() {
        val fresh = StateStore(app)
        assertEquals(
            listOf(LockState.IDLE, NotificationManager.INTERRUPTION_FILTER_UNKNOWN, null, null, false),
            listOf(fresh.state, fresh.previousInterruptionFilter, fresh.navPackage, fresh.musicPackage, fresh.getHasParkedLocation()),
        )
        fresh.state = LockState.SUSPENDED
        fresh.setupComplete = true
        fresh.navPackage = "nav.app"
        fresh.musicPackage = "music.app"
        fresh.previousInterruptionFilter = NotificationManager.INTERRUPTION_FILTER_ALARMS
        fresh.setParkedLatitude(-33.8688)
        fresh.setParkedLongitude(151.2093)
        val again = StateStore(app)
        assertEquals(
            listOf(LockState.SUSPENDED, true, "nav.app", "music.app", NotificationManager.INTERRUPTION_FILTER_ALARMS, -33.8688, 151.2093),
            listOf(again.state, again.setupComplete, again.navPackage, again.musicPackage, again.previousInterruptionFilter, again.getParkedLatitude(), again.getParkedLongitude()),
        )
    }

    @Test
    fun permissionsFollowGrants() {
        val all = { listOf(Permissions::hasFineLocation, Permissions::hasBackgroundLocation, Permissions::hasActivityRecognition, Permissions::hasNotifications, Permissions::hasCallPhone, Permissions::hasOverlay, Permissions::isAccessibilityServiceEnabled, Permissions::isIgnoringBatteryOptimizations).map { it(app) } }
        assertEquals(List(8) { false }, all())
        Grants.all()
        assertEquals(List(8) { true }, all())
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CALL_PHONE)
        ShadowSettings.setCanDrawOverlays(false)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "other.app/other.app.Service")
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, false)
        assertEquals(List(8) { false }, all())
    }

    @Test
    fun eventLogKeepsNewest120NewestFirstUntilCleared() {
        repeat(125) { EventLog.record(app, "k", "$it") }
        val entries = EventLog.entries(app)
        assertEquals(listOf(120, "124", "5"), listOf(entries.size, entries.first().detail, entries.last().detail))
        EventLog.clear(app)
        assertTrue(EventLog.entries(app).isEmpty())
    }
}
