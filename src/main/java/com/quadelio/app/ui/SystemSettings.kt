/*
 * Opens system settings screens for this app, each in a new task, and reports whether a screen
 * opened. Failures are caught; only the overlay and battery-optimization requests retry with the
 * app details screen, while the rest return false.
 */
package com.quadelio.app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.net.toUri

internal object SystemSettings {
    /**
     * Uses fallback false so a failure here doesn't call itself again through launch.
     */
    fun appDetails(context: Context): Boolean =
        context.launch(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            ),
            fallback = false,
        )

    fun accessibility(context: Context): Boolean = context.launch(
        Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
        fallback = false,
    )

    /**
     * Keeps the default fallback, so a failed launch tries app details instead.
     */
    fun overlay(context: Context): Boolean = context.launch(
        Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            "package:${context.packageName}".toUri(),
        ),
    )

    @SuppressLint("BatteryLife")
    fun batteryOptimization(context: Context): Boolean =
        context.launch(
            Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                "package:${context.packageName}".toUri(),
            ),
        )

    fun location(context: Context): Boolean = context.launch(
        Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
        fallback = false,
    )

    fun notificationListener(context: Context): Boolean = context.launch(
        Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
        fallback = false,
    )

    fun notificationPolicy(context: Context): Boolean = context.launch(
        Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS),
        fallback = false,
    )

    // Falls back to the app details screen when the requested one can't be opened.
    private fun Context.launch(intent: Intent, fallback: Boolean = true): Boolean {
        // The context may not be an Activity, and starting an activity from a non-Activity context
        // without this flag fails.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Any Throwable counts as failure; e.g. overlay failing and app details opening returns
        // true.
        return runCatching { startActivity(intent) }.fold(
            onSuccess = { true },
            onFailure = { fallback && runCatching { appDetails(this) }.getOrDefault(false) },
        )
    }
}
