// Stands in for the Google Play services app (its activity-recognition and geofencing services) under Robolectric: holds what the app registered and delivers events to it.
package com.quadelio.stubs

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.os.Parcel
import android.os.SystemClock
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader
import com.google.android.gms.common.internal.safeparcel.SafeParcelable
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationCallback
import java.lang.reflect.Proxy
import org.robolectric.RuntimeEnvironment

/**
 * Registrations are per application, as on a device: they are dropped when Robolectric starts a new
 * application (each test), and [reset] drops them on demand.
 */
object PlayServicesStandIn {

    // Intent extras the library's own readers look for (ActivityTransitionResult.extractResult and
    // GeofencingEvent.fromIntent in play-services-location 21.x).
    private const val EXTRA_TRANSITION_RESULT =
        "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT"
    private const val EXTRA_GEOFENCE_TRANSITION = "com.google.android.location.intent.extra.transition"
    private const val EXTRA_GEOFENCE_LIST = "com.google.android.location.intent.extra.geofence_list"
    private const val EXTRA_TRIGGERING_LOCATION =
        "com.google.android.location.intent.extra.triggering_location"

    private var owner: Context? = null
    private val transitionRequests = LinkedHashMap<PendingIntent, List<ActivityTransition>>()
    private val geofences = LinkedHashMap<String, Pair<Geofence, PendingIntent>>()
    private val locationListeners = LinkedHashMap<LocationCallback, LocationListener>()

    /** Drops every registration. */
    @Synchronized
    fun reset() {
        transitionRequests.clear()
        geofences.clear()
        locationListeners.clear()
        owner = RuntimeEnvironment.getApplication()
    }

    /** The application context; clears registrations left over from an earlier test's application. */
    @Synchronized
    internal fun app(): Context {
        val app = RuntimeEnvironment.getApplication()
        if (owner !== app) reset()
        return app
    }

    /** Every activity transition currently requested, over all registered PendingIntents. */
    @Synchronized
    fun registeredTransitions(): List<ActivityTransition> {
        app()
        return transitionRequests.values.flatten()
    }

    /** The geofences currently registered, in registration order. */
    @Synchronized
    fun registeredGeofences(): List<Geofence> {
        app()
        return geofences.values.map { it.first }
    }

    /** The request ids of the geofences currently registered. */
    fun registeredGeofenceIds(): List<String> = registeredGeofences().map { it.requestId }

    /** The fused-location callbacks currently receiving updates. */
    @Synchronized
    fun registeredLocationCallbacks(): List<LocationCallback> {
        app()
        return locationListeners.keys.toList()
    }

    /**
     * Sends one activity transition to every PendingIntent whose request asked for it, filled in so
     * that ActivityTransitionResult.extractResult(intent) reads it back. Returns how many
     * PendingIntents it was sent to (0 when none asked for it). The broadcast arrives when the main
     * looper idles.
     */
    fun deliverActivityTransition(activityType: Int, transitionType: Int): Int {
        val targets = synchronized(this) {
            app()
            transitionRequests.filterValues { list ->
                list.any { it.activityType == activityType && it.transitionType == transitionType }
            }.keys.toList()
        }
        val event = ActivityTransitionEvent(activityType, transitionType, SystemClock.elapsedRealtimeNanos())
        return targets.count { pi ->
            val fillIn = Intent()
            SafeParcelableSerializer.serializeToIntentExtra(
                ActivityTransitionResult(listOf(event)), fillIn, EXTRA_TRANSITION_RESULT
            )
            send(pi, fillIn) { synchronized(this) { transitionRequests.remove(pi) } }
        }
    }

    /**
     * Sends a geofence exit for every registered geofence that watches for exit and whose circle
     * [triggeringLocation] lies outside, one intent per PendingIntent, filled in so that
     * GeofencingEvent.fromIntent(intent) reads it (GEOFENCE_TRANSITION_EXIT, the triggering
     * geofences and location). Returns the request ids that fired. The broadcast arrives when the
     * main looper idles.
     */
    fun deliverGeofenceExit(triggeringLocation: Location): List<String> {
        val fired = synchronized(this) {
            app()
            geofences.values.filter { (fence, _) ->
                fence.transitionTypes and Geofence.GEOFENCE_TRANSITION_EXIT != 0 &&
                    distanceMeters(triggeringLocation, fence.latitude, fence.longitude) > fence.radius
            }
        }
        fired.groupBy({ it.second }, { it.first }).forEach { (pi, fences) ->
            val fillIn = Intent()
                .putExtra(EXTRA_GEOFENCE_TRANSITION, Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra(EXTRA_TRIGGERING_LOCATION, Location(triggeringLocation))
                .putExtra(
                    EXTRA_GEOFENCE_LIST,
                    ArrayList(fences.map { SafeParcelableSerializer.serializeToBytes(it as SafeParcelable) })
                )
            send(pi, fillIn) {
                synchronized(this) { geofences.values.removeAll { it.second == pi } }
            }
        }
        return fired.map { it.first.requestId }
    }

    // --- Called by the shadows ------------------------------------------------------------

    /** One request per PendingIntent: a new request with the same PendingIntent replaces it. */
    @Synchronized
    internal fun addTransitions(request: ActivityTransitionRequest, pi: PendingIntent) {
        app()
        transitionRequests[pi] = transitionsOf(request)
    }

    @Synchronized
    internal fun removeTransitions(pi: PendingIntent) {
        app()
        transitionRequests.remove(pi)
    }

    /** A geofence with the request id of a registered one replaces it. */
    @Synchronized
    internal fun addGeofences(request: GeofencingRequest, pi: PendingIntent) {
        app()
        request.geofences.forEach { geofences[it.requestId] = it to pi }
    }

    @Synchronized
    internal fun removeGeofences(ids: List<String>) {
        app()
        ids.forEach { geofences.remove(it) }
    }

    /** Puts [listener] in for [callback], returning the listener it replaces, if any. */
    @Synchronized
    internal fun putLocationListener(callback: LocationCallback, listener: LocationListener): LocationListener? {
        app()
        return locationListeners.put(callback, listener)
    }

    @Synchronized
    internal fun removeLocationListener(callback: LocationCallback): LocationListener? {
        app()
        return locationListeners.remove(callback)
    }

    internal fun granted(permission: String): Boolean =
        app().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    internal fun hasLocationPermission(): Boolean =
        granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION)

    /** A Proxy of [type] whose methods go to [handle] by name; Object's methods work as usual. */
    internal fun <T> proxyOf(type: Class<T>, handle: (name: String, args: Array<Any?>) -> Any?): T {
        lateinit var self: Any
        self = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            val a = args ?: emptyArray()
            when (method.name) {
                "equals" -> self === a[0]
                "hashCode" -> System.identityHashCode(self)
                "toString" -> "${type.simpleName} (Play services stand-in)"
                else -> handle(method.name, a)
            }
        }
        return type.cast(self)
    }

    internal fun unsupported(type: Class<*>, name: String): Nothing =
        throw UnsupportedOperationException("${type.simpleName}.$name is not stood in for")

    // --- Internals --------------------------------------------------------------------------

    /** Sends [fillIn] through [pi]; a cancelled PendingIntent drops its registration (onCanceled). */
    private fun send(pi: PendingIntent, fillIn: Intent, onCanceled: () -> Unit): Boolean =
        try {
            pi.send(app(), 0, fillIn)
            true
        } catch (e: PendingIntent.CanceledException) {
            onCanceled()
            false
        }

    /** Reads field 1 (the transitions) of the request's SafeParcelable wire form. */
    private fun transitionsOf(request: ActivityTransitionRequest): List<ActivityTransition> {
        val parcel = Parcel.obtain()
        try {
            request.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            val end = SafeParcelReader.validateObjectHeader(parcel)
            var transitions: List<ActivityTransition> = emptyList()
            while (parcel.dataPosition() < end) {
                val header = SafeParcelReader.readHeader(parcel)
                if (SafeParcelReader.getFieldId(header) == 1) {
                    transitions = SafeParcelReader.createTypedList(parcel, header, ActivityTransition.CREATOR)
                } else {
                    SafeParcelReader.skipUnknownField(parcel, header)
                }
            }
            return transitions
        } finally {
            parcel.recycle()
        }
    }

    private fun distanceMeters(from: Location, latitude: Double, longitude: Double): Float {
        val out = FloatArray(1)
        Location.distanceBetween(from.latitude, from.longitude, latitude, longitude, out)
        return out[0]
    }
}
