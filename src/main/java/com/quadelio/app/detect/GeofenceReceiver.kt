/*
 * Starts the GPS drive check when the phone leaves the registered geofence, but only while the
 * stored state is IDLE.
 */
package com.quadelio.app.detect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.quadelio.app.core.LockState
import com.quadelio.app.core.StateStore

/** Leaving the parked geofence while IDLE starts the GPS confirmation. */
class GeofenceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val event = GeofencingEvent.fromIntent(intent) ?: return
        // Errors and any transition other than EXIT are dropped.
        if (event.hasError() || event.geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT) return
        // A non-IDLE state ignores the exit, so an open window, lockdown or pause is left alone.
        if (StateStore(context).state != LockState.IDLE) return
        DriveConfirmService.start(context, Monitoring.SOURCE_GEOFENCE)
    }
}
