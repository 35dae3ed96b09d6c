/*
 * Registers three notification channels when the process starts, before any activity or receiver
 * runs. Code that posts to the channel IDs in the companion object can then rely on those channels
 * existing.
 */
package com.quadelio.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

class QuadelioApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)

        // Shown during the confirmation window. Quiet on purpose.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_DETECTING,
                "Driving check",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Shown for up to 90 seconds while GPS confirms you are driving."
                setShowBadge(false)
            }
        )

        // Shown for the duration of a suspension.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_PAUSED,
                "Paused for this trip",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Shown while Quadelio has stood down because you unlocked as a passenger."
                setShowBadge(false)
            }
        )

        // The one channel that asks for attention.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_HEALTH,
                "Protection warnings",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                // Unlike the other two channels, this one keeps the default badge behaviour.
                description = "Tells you when Quadelio has stopped being able to detect driving."
            }
        )
    }

    /**
     * Renaming an ID creates a separate channel. Re-creating an existing ID updates its name and
     * description, but its importance stays as it was first created or later set by the user.
     */
    companion object {
        const val CHANNEL_DETECTING = "detecting"
        const val CHANNEL_PAUSED = "paused"
        const val CHANNEL_HEALTH = "health"
    }
}
