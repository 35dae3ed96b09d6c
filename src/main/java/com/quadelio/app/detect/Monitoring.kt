package com.quadelio.app.detect

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import com.quadelio.app.core.EventLog
import com.quadelio.app.core.Permissions
import com.quadelio.app.core.StateStore
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the lifecycle of both trigger registrations: Play Services Activity
 * Recognition transitions (into-vehicle) and the parked-location geofence
 * (departure from the spot).
 *
 * Each [monitorResults] bump means one registration attempt finished.
 *
 * The activity path needs activity recognition permission, the geofence
 * path needs fine and background location. Without them they fail soft:
 * the stored active flags stay false.
 */
object Monitoring {

    /**
     * Each PendingIntent keeps its own fixed request code, so every lookup returns the same
     * PendingIntent and stop() can remove what the start paths registered.
     */
    private const val REQ_ACTIVITY = 1001
    private const val REQ_GEOFENCE = 1002
    /**
     * The only geofence id, so re-adding replaces the previous parked fence and removal by this id
     * clears it.
     */
    private const val GEOFENCE_ID = "quadelio_parked"

    /** Detector id constants. */
    const val SOURCE_ACTIVITY = "activity_transition"
    const val SOURCE_GEOFENCE = "parked_geofence"

    /**
     * A counter rather than a flag because StateFlow drops a value equal to the current one, so
     * repeated attempts would not reach collectors.
     */
    private val mutableResults = MutableStateFlow(0)
    val monitorResults: StateFlow<Int> = mutableResults.asStateFlow()

    /**
     * Read-then-write is not atomic; it relies on the Task listeners that call it running on one
     * thread.
     */
    private fun noteResult() {
        mutableResults.value = mutableResults.value + 1
    }

    /**
     * Arms monitoring. If a fresh parked location is provided we drop the
     * geofence at it; the activity-transition path runs regardless.
     */
    fun start(context: Context, parkedLocation: Location? = null) {
        val state = StateStore(context)

        // Register every detector path independently.
        startActivityTransitions(context, state)
        // Both paths are asynchronous and independent; neither waits for the other, and each bumps
        // monitorResults once when it ends.
        startParkedGeofence(context, state, parkedLocation)
    }

    /**
     * Arms monitoring, auto-using the device's current location as the parked
     * spot when the fine-location runtime permission is granted. Without
     * location permission we still register the activity path.
     */
    fun startAtCurrentLocation(context: Context) {
        if (!Permissions.hasFineLocation(context)) {
            // Still start the activity-transition path; it doesn't need location.
            start(context, null)
            return
        }

        // Waits up to 10 s for a high-accuracy fix, and a cached fix up to 60 s old is accepted
        // instead.
        val request = CurrentLocationRequest.Builder()
            .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
            .setDurationMillis(10_000L)
            .setMaxUpdateAgeMillis(60_000L)
            .build()

        // getCurrentLocation can succeed with a null location; start() then keeps any stored
        // parked spot rather than clearing it.
        LocationServices.getFusedLocationProviderClient(context)
            .getCurrentLocation(request, null)
            .addOnSuccessListener { loc -> start(context, loc) }
            .addOnFailureListener { start(context, null) }
    }

    /**
     * Watches for the end of the trip: leaving the vehicle, or starting to
     * walk or stand still.
     */
    fun watchForTripEnd(context: Context) {
        val state = StateStore(context)
        // Shares the activity PendingIntent with the into-vehicle path but asks for exit-vehicle,
        // enter-walking and enter-still transitions.
        if (!Permissions.hasActivityRecognition(context)) {
            state.setActivityTransitionsActive(false)
            EventLog.record(context, EventLog.Kind.ERROR, "cannot watch for trip end without activity recognition")
            return
        }

        val transitions = listOf(
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build(),
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.WALKING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build(),
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.STILL)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build(),
        )

        // runCatching only catches a synchronous throw; an asynchronous failure arrives in the
        // failure listener. Both leave the active flag false and bump the counter.
        runCatching {
            ActivityRecognition.getClient(context)
                .requestActivityTransitionUpdates(
                    ActivityTransitionRequest(transitions),
                    activityPendingIntent(context),
                )
                .addOnSuccessListener {
                    state.setActivityTransitionsActive(true)
                    EventLog.record(context, EventLog.Kind.MONITOR, "watching for trip end")
                    noteResult()
                }
                .addOnFailureListener {
                    state.setActivityTransitionsActive(false)
                    EventLog.record(context, EventLog.Kind.ERROR, "trip-end watch failed: ${it.message}")
                    noteResult()
                }
        }.onFailure {
            state.setActivityTransitionsActive(false)
            EventLog.record(context, EventLog.Kind.ERROR, "trip-end watch threw: ${it.message}")
            noteResult()
        }
    }

    /** Tears down both registrations. Safe to call when nothing is armed. */
    fun stop(context: Context) {
        val state = StateStore(context)
        // Without activity recognition permission the removal call is skipped.
        if (Permissions.hasActivityRecognition(context)) {
            runCatching {
                ActivityRecognition.getClient(context)
                    .removeActivityTransitionUpdates(activityPendingIntent(context))
            }
        }
        // Geofence removal runs whether or not location permission is held.
        runCatching {
            LocationServices.getGeofencingClient(context)
                .removeGeofences(listOf(GEOFENCE_ID))
        }
        // Reset the state right away; the removals above are not awaited.
        state.setActivityTransitionsActive(false)
        // Flags are cleared even if a removal later fails.
        state.setGeofenceActive(false)
        EventLog.record(context, EventLog.Kind.STOPPED, "all detectors removed")
    }

    // --- Internals ------------------------------------------------------

    private fun startActivityTransitions(context: Context, state: StateStore) {
        // Still bumps the counter so observers see this path as finished.
        if (!Permissions.hasActivityRecognition(context)) {
            state.setActivityTransitionsActive(false)
            noteResult()
            return
        }

        // Only entering a vehicle is requested here; trip-end transitions are registered by
        // watchForTripEnd.
        val transitions = listOf(
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build()
        )

        runCatching {
            ActivityRecognition.getClient(context)
                .requestActivityTransitionUpdates(
                    ActivityTransitionRequest(transitions),
                    activityPendingIntent(context),
                )
                .addOnSuccessListener {
                    state.setActivityTransitionsActive(true)
                    // The start time is written only after a successful registration.
                    state.setLastMonitorStartedAt(System.currentTimeMillis())
                    EventLog.record(context, EventLog.Kind.MONITOR, "activity trigger registered")
                    noteResult()
                }
                .addOnFailureListener {
                    state.setActivityTransitionsActive(false)
                    EventLog.record(context, EventLog.Kind.ERROR, "activity transition registration failed: ${it.message}")
                    noteResult()
                }
        }.onFailure {
            state.setActivityTransitionsActive(false)
            EventLog.record(context, EventLog.Kind.ERROR, "activity transition registration threw: ${it.message}")
            noteResult()
        }
    }

    private fun startParkedGeofence(context: Context, state: StateStore, location: Location?) {
        // A fresh explicit location replaces any cached one. A null
        // argument means "no new fix" — it must NOT wipe what we have.
        if (location != null) {
            state.setParkedLatitude(location.latitude)
            state.setParkedLongitude(location.longitude)
            state.setHasParkedLocation(true)
        }

        // With no stored location there is nothing to fence, whether or not permissions are held.
        if (!state.getHasParkedLocation()) {
            state.setGeofenceActive(false)
            noteResult()
            return
        }

        // A geofence needs fine location and background location.
        if (!Permissions.hasFineLocation(context) || !Permissions.hasBackgroundLocation(context)) {
            state.setGeofenceActive(false)
            noteResult()
            return
        }

        // A 100 m circle around the stored coordinates that watches only for exit and never
        // expires, so it stays until removed or replaced.
        val geofence = Geofence.Builder()
            .setRequestId(GEOFENCE_ID)
            .setCircularRegion(
                state.getParkedLatitude(),
                state.getParkedLongitude(),
                100f
            )
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
            .build()

        // An initial trigger of 0 means registering does not itself fire a transition; only a
        // later exit crossing does.
        val request = GeofencingRequest.Builder()
            .setInitialTrigger(0)
            .addGeofence(geofence)
            .build()

        runCatching {
            val client = LocationServices.getGeofencingClient(context)
            // Drain the old registration before registering the new one, so
            // a late removal cannot take out the fresh geofence.
            client.removeGeofences(listOf(GEOFENCE_ID))
                .addOnCompleteListener {
                    // addOnCompleteListener runs after removal either succeeds or fails, so a
                    // failed removal (for example, nothing registered) still goes on to add.
                    client.addGeofences(request, geofencePendingIntent(context))
                        .addOnSuccessListener {
                            state.setGeofenceActive(true)
                            state.setLastMonitorStartedAt(System.currentTimeMillis())
                            EventLog.record(context, EventLog.Kind.MONITOR, "parked geofence dropped")
                            noteResult()
                        }
                        .addOnFailureListener {
                            state.setGeofenceActive(false)
                            EventLog.record(context, EventLog.Kind.ERROR, "geofence registration failed: ${it.message}")
                            noteResult()
                        }
                }
        }.onFailure {
            state.setGeofenceActive(false)
            EventLog.record(context, EventLog.Kind.ERROR, "geofence registration threw: ${it.message}")
            noteResult()
        }
    }

    // FLAG_MUTABLE: Play Services fills the transition data into the
    // intent when it fires, so the intent must be mutable for the extras
    // to reach the receiver.
    private fun activityPendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            REQ_ACTIVITY,
            Intent(context, ActivityTransitionReceiver::class.java)
                .setAction("com.quadelio.app.ACTIVITY_TRANSITION"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )

    /**
     * Mutable for the same reason as the activity intent: the geofencing event data is filled in
     * when it fires.
     */
    private fun geofencePendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            REQ_GEOFENCE,
            Intent(context, GeofenceReceiver::class.java)
                .setAction("com.quadelio.app.GEOFENCE"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
}
