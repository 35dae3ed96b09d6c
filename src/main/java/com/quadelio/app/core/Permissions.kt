/*
 * Answers, on every call, whether each system grant the app relies on is held right now. Runtime
 * permissions all go through one shared check against PackageManager.PERMISSION_GRANTED. Overlay,
 * accessibility, notification and battery-exemption status are read from their own settings or
 * system services instead. A grant revoked in system settings therefore shows up on the very next
 * call.
 */
package com.quadelio.app.core

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.quadelio.app.lock.QuadelioAccessibilityService

/** Live answers from the system about each grant the app depends on. Nothing is cached. */
object Permissions {

    fun hasFineLocation(context: Context): Boolean =
        granted(context, Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * This is a separate grant from fine location, and SelfTest treats each one as required on its
     * own.
     */
    fun hasBackgroundLocation(context: Context): Boolean =
        granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    fun hasActivityRecognition(context: Context): Boolean =
        granted(context, Manifest.permission.ACTIVITY_RECOGNITION)

    /** A runtime permission from API 33; before that, whether the user left notifications on. */
    fun hasNotifications(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            granted(context, Manifest.permission.POST_NOTIFICATIONS)
        } else {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }

    fun hasCallPhone(context: Context): Boolean = granted(context, Manifest.permission.CALL_PHONE)

    /**
     * Drawing over other apps is a special access the user toggles in system settings, not a
     * runtime permission, so it is read from Settings rather than through granted.
     */
    fun hasOverlay(context: Context): Boolean = Settings.canDrawOverlays(context)

    /** Whether our service is in the secure setting that lists the enabled accessibility services. */
    fun isAccessibilityServiceEnabled(context: Context): Boolean {
        // Built from the app's own package and the service class, so it can be compared with the
        // entries the system stores.
        val ours = ComponentName(context, QuadelioAccessibilityService::class.java)
        // The setting can be null, for example when no accessibility service has been enabled;
        // that reads as false.
        val enabled = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ) ?: return false
        // The setting joins flattened component names with ':'. Each piece is parsed back into a
        // ComponentName, so the short form 'pkg/.Svc' and the full form 'pkg/pkg.Svc' both match.
        // A piece that fails to parse gives null, which never matches.
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == ours }
    }

    fun isIgnoringBatteryOptimizations(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(context.packageName)

    /**
     * Only PERMISSION_GRANTED counts; any other result reads as false.
     */
    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
