// Stands in for the Google Play services app's fused location and geofencing services, under Robolectric (shadow of LocationServices).
package com.quadelio.stubs

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Fused location is served from the application's LocationManager GPS provider, so a test feeds
 * fixes with shadowOf(locationManager).simulateLocation(location). Geofences are kept in
 * [PlayServicesStandIn]; a test fires them with PlayServicesStandIn.deliverGeofenceExit.
 */
@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient {
            val type = FusedLocationProviderClient::class.java
            return PlayServicesStandIn.proxyOf(type) { name, args ->
                when {
                    // Any CancellationToken passed as the second argument is ignored here, so
                    // cancelling it never ends the task, unlike Play services, where cancelling
                    // ends a pending current-location request.
                    name == "getCurrentLocation" && args[0] is CurrentLocationRequest ->
                        currentLocation(args[0] as CurrentLocationRequest)
                    name == "requestLocationUpdates" && args.size == 3 && args[1] is LocationCallback ->
                        requestUpdates(args[0] as LocationRequest, args[1] as LocationCallback, args[2] as Looper?)
                    name == "removeLocationUpdates" && args[0] is LocationCallback -> {
                        PlayServicesStandIn.removeLocationListener(args[0] as LocationCallback)
                            ?.let { locationManager().removeUpdates(it) }
                        Tasks.forResult<Void>(null)
                    }
                    else -> PlayServicesStandIn.unsupported(type, name)
                }
            }
        }

        @JvmStatic
        @Implementation
        fun getGeofencingClient(context: Context): GeofencingClient {
            val type = GeofencingClient::class.java
            return PlayServicesStandIn.proxyOf(type) { name, args ->
                when (name) {
                    "addGeofences" ->
                        // Geofencing needs fine and (Android 10 and later) background location.
                        if (!PlayServicesStandIn.granted(Manifest.permission.ACCESS_FINE_LOCATION) ||
                            !PlayServicesStandIn.granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        ) {
                            val code = GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION
                            Tasks.forException<Void>(
                                ApiException(Status(code, GeofenceStatusCodes.getStatusCodeString(code)))
                            )
                        } else {
                            PlayServicesStandIn.addGeofences(args[0] as GeofencingRequest, args[1] as PendingIntent)
                            Tasks.forResult<Void>(null)
                        }
                    "removeGeofences" -> {
                        // Only the list-of-IDs form is handled; the PendingIntent overload of
                        // removeGeofences fails on this cast, while Play services removes every
                        // geofence tied to that intent.
                        PlayServicesStandIn.removeGeofences((args[0] as List<*>).map { it as String })
                        Tasks.forResult<Void>(null)
                    }
                    else -> PlayServicesStandIn.unsupported(type, name)
                }
            }
        }

        private fun locationManager(): LocationManager =
            PlayServicesStandIn.app().getSystemService(Context.LOCATION_SERVICE) as LocationManager

        private fun noPermission(): SecurityException =
            SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission")

        /** Each GPS fix reaches [callback] as a one-fix LocationResult, on [looper]. */
        private fun requestUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
            if (!PlayServicesStandIn.hasLocationPermission()) return Tasks.forException(noPermission())
            val handler = Handler(looper ?: Looper.myLooper() ?: error("no Looper given and none on this thread"))
            // Only onLocationResult is ever called; onLocationAvailability never fires here,
            // unlike Play services, which reports availability changes to the callback.
            val listener = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
            val manager = locationManager()
            // A callback registered again replaces its earlier request.
            PlayServicesStandIn.putLocationListener(callback, listener)?.let { manager.removeUpdates(it) }
            manager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                platformRequest(request),
                Executor { handler.post(it) },
                listener,
            )
            return Tasks.forResult(null)
        }

        /**
         * The last GPS fix if it is no older than the request's maxUpdateAgeMillis, else the next
         * fix, or null when the GPS provider is off or no fix comes within durationMillis.
         */
        private fun currentLocation(request: CurrentLocationRequest): Task<Location?> {
            val source = TaskCompletionSource<Location?>()
            if (!PlayServicesStandIn.hasLocationPermission()) {
                source.setException(noPermission())
                return source.task
            }
            val manager = locationManager()
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                source.setResult(null)
                return source.task
            }
            val last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            if (last != null && ageMillis(last) <= request.maxUpdateAgeMillis) {
                source.setResult(Location(last))
                return source.task
            }

            val main = Handler(Looper.getMainLooper())
            lateinit var listener: LocationListener
            lateinit var timeout: Runnable
            val stop = {
                manager.removeUpdates(listener)
                main.removeCallbacks(timeout)
            }
            listener = LocationListener { location ->
                stop()
                source.trySetResult(location)
            }
            timeout = Runnable { stop(); source.trySetResult(null) }
            manager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                android.location.LocationRequest.Builder(0).setMaxUpdates(1).build(),
                Executor { main.post(it) },
                listener,
            )
            if (request.durationMillis < Long.MAX_VALUE / 2) main.postDelayed(timeout, request.durationMillis)
            return source.task
        }

        private fun ageMillis(fix: Location): Long =
            (SystemClock.elapsedRealtimeNanos() - fix.elapsedRealtimeNanos) / 1_000_000

        /** The platform form of a fused request: interval, fastest interval, distance, count, quality. */
        private fun platformRequest(request: LocationRequest): android.location.LocationRequest {
            // PRIORITY_PASSIVE falls to low-power quality here, so the stub asks the GPS provider
            // for fixes itself, while Play services at passive priority only passes on fixes that
            // other clients requested.
            val quality = when (request.priority) {
                Priority.PRIORITY_HIGH_ACCURACY -> android.location.LocationRequest.QUALITY_HIGH_ACCURACY
                Priority.PRIORITY_BALANCED_POWER_ACCURACY -> android.location.LocationRequest.QUALITY_BALANCED_POWER_ACCURACY
                else -> android.location.LocationRequest.QUALITY_LOW_POWER
            }
            return android.location.LocationRequest.Builder(request.intervalMillis)
                .setMinUpdateIntervalMillis(request.minUpdateIntervalMillis)
                .setMinUpdateDistanceMeters(request.minUpdateDistanceMeters)
                .setMaxUpdates(request.maxUpdates)
                .setDurationMillis(request.durationMillis)
                .setQuality(quality)
                .build()
        }
    }
}
