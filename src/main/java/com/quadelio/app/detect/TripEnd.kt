package com.quadelio.app.detect

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.quadelio.app.MainActivity
import com.quadelio.app.QuadelioApp
import com.quadelio.app.R
import com.quadelio.app.core.EventLog
import com.quadelio.app.core.LockState
import com.quadelio.app.core.StateStore

/**
 * The pause for one trip (SUSPENDED), taken when the user unlocked while still moving, and its end.
 */
object TripEnd {

    private const val NOTIFICATION_ID = 2
    /** A pause older than this is over, whatever the trip-end transitions said. */
    private const val STALE_AFTER_MS = 4 * 60 * 60 * 1000L

    /** Stands down for the rest of this trip (the lockdown has just ended) and watches for its end. */
    fun pause(context: Context) {
        val store = StateStore(context)
        store.state = LockState.SUSPENDED
        store.suspendedAt = System.currentTimeMillis()
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        context.getSystemService(NotificationManager::class.java).notify(
            NOTIFICATION_ID,
            Notification.Builder(context, QuadelioApp.CHANNEL_PAUSED)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Paused for this trip")
                .setContentText("Monitoring starts again when the journey ends.")
                .setContentIntent(open)
                .setOngoing(true)
                .build(),
        )
        Monitoring.watchForTripEnd(context)
    }

    /** Ends the pause: back to IDLE with monitoring armed where the phone is now. */
    fun resume(context: Context, reason: String) {
        StateStore(context).state = LockState.IDLE
        context.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION_ID)
        EventLog.record(context, EventLog.Kind.MONITOR, "monitoring resumed: $reason")
        Monitoring.startAtCurrentLocation(context)
    }

    /** @return true if a pause older than the limit was found and resumed. */
    fun resumeIfStale(context: Context): Boolean {
        val store = StateStore(context)
        if (store.state != LockState.SUSPENDED) return false
        if (System.currentTimeMillis() - store.suspendedAt < STALE_AFTER_MS) return false
        resume(context, "the pause was over ${STALE_AFTER_MS / 3_600_000} hours old")
        return true
    }
}
