package com.quadelio.app.detect

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.quadelio.app.core.EventLog
import com.quadelio.app.core.Permissions
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

/**
 * One short, high-accuracy location look taken at unlock to tell whether
 * the user is still moving: two consecutive usable readings at or above
 * 2.5 m/s within the window count as moving.
 *
 * Updates are delivered on the main looper. [observe] calls back exactly
 * once; any inability to observe (permission missing, failed request,
 * timeout) resolves to not-moving.
 */
object MotionCheck {

    /** Consecutive readings at or above walking speed needed to count as moving. */
    private val REQUIRED_MOVING_READINGS = 2

    /** Fresh one-second-ish fixes; total wait is bounded by WINDOW_MS. */
    private const val INTERVAL_MS: Long = 1_000
    /**
     * With 1 s updates, the 8 s window allows about eight fixes, and two usable consecutive moving
     * readings are needed.
     */
    private const val WINDOW_MS: Long = 8_000

    fun observe(context: Context, onResult: (moving: Boolean) -> Unit) {
        // Without permission, onResult runs at once on the caller's thread, not on the main
        // looper.
        if (!Permissions.hasFineLocation(context)) {
            onResult(false)
            return
        }

        val client = LocationServices.getFusedLocationProviderClient(context)
        val main = Handler(Looper.getMainLooper())
        var done = false
        // State is local to each call, so overlapping observe calls do not share a streak or peak.
        var movingStreak = 0
        var peak = 0f
        lateinit var callback: LocationCallback

        fun settle(moving: Boolean, cause: String) {
            // The timer and a reading can both try to settle; only the first one reports.
            if (done) return
            done = true
            // Kill the window timer before removing the location updates.
            main.removeCallbacksAndMessages(null)
            runCatching { client.removeLocationUpdates(callback) }
            EventLog.record(
                context,
                EventLog.Kind.CONFIRM_READING,
                "motion at unlock: $cause (peak ${"%.1f".format(peak)} m/s) " +
                    "→ ${if (moving) "still moving" else "stopped"}"
            )
            onResult(moving)
        }

        callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // One result can carry several fixes; after settling, return skips the rest.
                for (location in result.locations) {
                    // An unusable reading is skipped without resetting the streak.
                    if (!usable(location)) continue
                    if (location.speed > peak) peak = location.speed
                    // For example, usable speeds 3.0, 1.0, 2.6, 2.7 give a streak of 1, 0, 1, 2,
                    // which counts as moving on the fourth.
                    if (location.speed >= 2.5f) {
                        movingStreak++
                        if (movingStreak >= REQUIRED_MOVING_READINGS) {
                            settle(true, "$movingStreak readings above threshold")
                            return
                        }
                    } else {
                        movingStreak = 0
                    }
                }
            }
        }

        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, INTERVAL_MS)
            .setMinUpdateIntervalMillis(INTERVAL_MS)
            .setMaxUpdateDelayMillis(INTERVAL_MS)
            .build()

        runCatching {
            // Updates and the timer both run on the main looper, so done and the streak are only
            // touched on one thread.
            client.requestLocationUpdates(request, callback, Looper.getMainLooper())
        }.onFailure {
            // This return leaves observe, so no timer is posted.
            settle(false, "location updates failed: ${it.message}")
            return
        }

        main.postDelayed({ settle(false, "no sustained movement in ${WINDOW_MS / 1000}s") }, WINDOW_MS)
    }

    /** A reading counts only with a valid speed and, when reported, a tight enough speed accuracy. */
    private fun usable(location: Location): Boolean {
        if (!location.hasSpeed()) return false
        val speed = location.speed
        if (speed.isNaN() || speed < 0f) return false
        // Accuracy is checked only when reported, so a reading without it passes, unlike in
        // SpeedConfirmer.
        if (location.hasSpeedAccuracy() &&
            location.speedAccuracyMetersPerSecond > 2f
        ) return false
        return true
    }
}
