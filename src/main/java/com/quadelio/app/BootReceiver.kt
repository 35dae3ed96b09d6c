package com.quadelio.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.quadelio.app.core.EventLog
import com.quadelio.app.core.LockState
import com.quadelio.app.core.StateStore
import com.quadelio.app.detect.Monitoring
import com.quadelio.app.detect.TripEnd
import com.quadelio.app.lock.LockdownController

/**
 * Restores the persisted lock state after a reboot.
 *
 * IDLE       → re-arm monitoring.
 * DRIVING    → re-raise the lock screen.
 * CONFIRMING → go straight to lockdown rather than trust the confirmation window across a
 *              reboot.
 * SUSPENDED  → the reboot ends the suspension.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val store = StateStore(context)
        // Logged before the setup check, so every boot appears in the log even when nothing is
        // restored.
        EventLog.record(context, EventLog.Kind.BOOT, "${intent.action} state=${store.state}")

        // Until setup finishes, a reboot restores no state at all, not even IDLE monitoring.
        if (!store.setupComplete) return

        when (store.state) {
            LockState.DRIVING -> LockdownController.raiseLockScreen(context, true)
            LockState.CONFIRMING -> LockdownController.enterLockdown(context, "reboot during confirmation")
            LockState.SUSPENDED -> TripEnd.resume(context, "reboot ended the suspension")
            LockState.IDLE -> Monitoring.start(context, null)
        }
    }
}
