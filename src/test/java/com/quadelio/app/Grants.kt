package com.quadelio.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Test set-up shared by the test classes: what a user grants in system settings, and GPS fixes. */
object Grants {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** The grants onboarding requires (its FAIL rows). */
    fun required() {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACTIVITY_RECOGNITION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        )
        ShadowSettings.setCanDrawOverlays(true)
        Settings.Secure.putString(
            app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.quadelio.app/com.quadelio.app.lock.QuadelioAccessibilityService",
        )
    }

    /** Every grant, required and optional. */
    fun all() {
        required()
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        Settings.Secure.putString(
            app.contentResolver, "enabled_notification_listeners",
            "com.quadelio.app/com.quadelio.app.lock.QuadelioNotificationListener",
        )
    }

    /** One GPS fix at [speed] m/s through Android's LocationManager, stamped now, then the main looper runs. */
    fun fix(speed: Float, lat: Double = 40.0, lng: Double = -75.0) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; this.speed = speed; speedAccuracyMetersPerSecond = 0.5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
