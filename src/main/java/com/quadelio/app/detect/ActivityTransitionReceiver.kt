/*
 * Turns activity-transition broadcasts into actions based on the persisted lock state. In IDLE,
 * once setup is complete, entering a vehicle opens the GPS speed check. In SUSPENDED, leaving the
 * vehicle, or starting to walk or stand still, ends the trip pause. At most one action is taken
 * per broadcast, and a batch arriving in any other state is ignored.
 */
package com.quadelio.app.detect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.quadelio.app.core.LockState
import com.quadelio.app.core.StateStore

/**
 * Receives the activity transitions that Monitoring registered: getting into a vehicle starts the
 * GPS confirmation; while paused, leaving the vehicle, walking or standing still ends the pause.
 */
class ActivityTransitionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast that carries no transition result is dropped.
        val result = ActivityTransitionResult.extractResult(intent) ?: return
        val store = StateStore(context)
        for (event in result.transitionEvents) {
            // The state is read again for each event. Because the loop returns right after any
            // action, it can only differ between events if something else writes it.
            when (store.state) {
                // Until setup is complete, vehicle entries in IDLE are skipped and the loop moves
                // on to the next event.
                LockState.IDLE -> if (store.setupComplete && entersVehicle(event)) {
                    DriveConfirmService.start(context, Monitoring.SOURCE_ACTIVITY)
                    return
                }
                LockState.SUSPENDED -> if (endsTrip(event)) {
                    TripEnd.resume(context, "trip ended (${describe(event)})")
                    return
                }
                else -> return
            }
        }
    }

    private fun entersVehicle(event: ActivityTransitionEvent) =
        event.activityType == DetectedActivity.IN_VEHICLE &&
            event.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER

    private fun endsTrip(event: ActivityTransitionEvent) = when (event.activityType) {
        DetectedActivity.IN_VEHICLE -> event.transitionType == ActivityTransition.ACTIVITY_TRANSITION_EXIT
        DetectedActivity.WALKING, DetectedActivity.STILL ->
            event.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER
        else -> false
    }

    /**
     * Only reached for events that endsTrip accepted, so any event that is neither a vehicle nor a
     * walking event is a STILL entry here.
     */
    private fun describe(event: ActivityTransitionEvent) = when (event.activityType) {
        DetectedActivity.IN_VEHICLE -> "left the vehicle"
        DetectedActivity.WALKING -> "walking"
        else -> "still"
    }
}
