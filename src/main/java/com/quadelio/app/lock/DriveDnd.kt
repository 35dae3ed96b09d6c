package com.quadelio.app.lock

import android.app.NotificationManager
import android.content.Context
import com.quadelio.app.core.EventLog
import com.quadelio.app.core.StateStore

/**
 * Silences notifications while Drive Mode is active by switching to the priority-only
 * interruption filter, and restores the exact filter the user had before.
 */
object DriveDnd {

    fun hasAccess(context: Context): Boolean =
        context.getSystemService(NotificationManager::class.java).isNotificationPolicyAccessGranted

    /** @return true if it enabled DND, false if access isn't granted or it failed. */
    fun enable(context: Context): Boolean {
        val nm = context.getSystemService(NotificationManager::class.java)
        if (!nm.isNotificationPolicyAccessGranted) return false
        val store = StateStore(context)
        return runCatching {
            // Saved before switching so restore() can return to exactly this filter.
            store.previousInterruptionFilter = nm.currentInterruptionFilter
            nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
            EventLog.record(context, EventLog.Kind.BLOCKED, "notifications silenced")
            true
        }.getOrElse {
            EventLog.record(context, EventLog.Kind.ERROR, "could not silence: ${it.message}")
            false
        }
    }

    /** Restores whatever filter was active before enable(). Safe to call if never enabled. */
    fun restore(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // Without access the saved filter stays stored and is not cleared.
        if (!nm.isNotificationPolicyAccessGranted) return
        val store = StateStore(context)
        val previous = store.previousInterruptionFilter
        // UNKNOWN marks that nothing is saved, making this a no-op.
        if (previous == NotificationManager.INTERRUPTION_FILTER_UNKNOWN) return
        runCatching { nm.setInterruptionFilter(previous) }
            .onFailure { EventLog.record(context, EventLog.Kind.ERROR, "could not restore DND: ${it.message}") }
        // Cleared even if restoring failed, so a repeated restore() does nothing.
        store.previousInterruptionFilter = NotificationManager.INTERRUPTION_FILTER_UNKNOWN
    }
}
