package com.quadelio.app.lock

import android.content.Context
import android.content.Intent
import com.quadelio.app.core.EventLog
import com.quadelio.app.core.LockState
import com.quadelio.app.core.StateStore
import com.quadelio.app.detect.Monitoring
import com.quadelio.app.detect.TripEnd

/** Starts and ends a lockdown, and keeps the driving screen in front during one. */
object LockdownController {

    fun enterLockdown(context: Context, reason: String) {
        StateStore(context).state = LockState.DRIVING
        EventLog.record(context, EventLog.Kind.LOCKDOWN_ENTER, reason)
        DriveDnd.enable(context)
        raiseLockScreen(context, true)
    }

    /**
     * Brings the driving screen to the front from any context. Unforced, a screen that is already
     * in front is left alone, so a stream of blocked events does not restart it.
     */
    fun raiseLockScreen(context: Context, force: Boolean = false) {
        if (!force && LockdownActivity.inFront) return
        context.startActivity(
            Intent(context, LockdownActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
        )
    }

    /**
     * Ends the lockdown after a successful unlock. Still moving means a passenger: pause for this
     * trip. Stopped: back to IDLE, monitoring re-armed at this (parked) spot.
     */
    fun exitLockdown(context: Context, stillMoving: Boolean) {
        EventLog.record(
            context,
            EventLog.Kind.LOCKDOWN_EXIT,
            if (stillMoving) "unlocked while moving, paused for this trip" else "unlocked while stopped",
        )
        DriveDnd.restore(context)
        if (stillMoving) {
            TripEnd.pause(context)
        } else {
            StateStore(context).state = LockState.IDLE
            Monitoring.startAtCurrentLocation(context)
        }
    }
}
