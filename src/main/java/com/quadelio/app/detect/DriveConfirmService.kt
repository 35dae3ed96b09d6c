/*
 * Runs the drive-confirmation window that follows a trigger. start() marks the state CONFIRMING
 * and launches this foreground service. The service requests high-accuracy fixes every second and
 * feeds each fix's speed to a SpeedConfirmer. The first CONFIRMED verdict, or the 90-second timer,
 * calls finish(). finish() stops updates and the timer, then either enters lockdown or returns to
 * IDLE and re-arms monitoring. A non-null confirmer marks an open window. The location callback,
 * the timer and onStartCommand all run on the main looper, so they never race.
 */
package com.quadelio.app.detect

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.quadelio.app.QuadelioApp
import com.quadelio.app.R
import com.quadelio.app.core.EventLog
import com.quadelio.app.core.LockState
import com.quadelio.app.core.StateStore
import com.quadelio.app.lock.LockdownController

/**
 * The confirmation window: a trigger fired, and GPS speed now decides within 90 seconds whether
 * this is a drive. Runs as a location foreground service with the "Driving check" notification.
 */
class DriveConfirmService : Service() {

    private val store by lazy { StateStore(this) }
    private val client by lazy { LocationServices.getFusedLocationProviderClient(this) }
    /**
     * Carries only the window timeout; finish clears every message on it.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Non-null exactly while a window is open. It also lets location results that arrive after
     * finish be dropped.
     */
    private var confirmer: SpeedConfirmer? = null
    /**
     * Kept across starts, so an intent without a source reuses the last one.
     */
    private var source = "unknown"

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Results that arrive after finish cleared the confirmer are ignored.
            val speeds = confirmer ?: return
            for (fix in result.locations) {
                val verdict = speeds.accept(
                    fix.hasSpeed(), fix.speed, fix.hasSpeedAccuracy(), fix.speedAccuracyMetersPerSecond,
                )
                EventLog.record(this@DriveConfirmService, EventLog.Kind.CONFIRM_READING, "${"%.1f".format(fix.speed)} m/s: $verdict")
                if (verdict == SpeedConfirmer.Verdict.CONFIRMED) {
                    // The return skips the rest of this batch, since finish has already closed the
                    // window.
                    finish(confirmed = true)
                    return
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A second trigger during the window joins the running check.
        if (confirmer != null) return START_NOT_STICKY
        confirmer = SpeedConfirmer()
        source = intent?.getStringExtra(EXTRA_SOURCE) ?: source
        // Called straight after startForegroundService. The location type matches the updates
        // requested below.
        startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        EventLog.record(this, EventLog.Kind.CONFIRM_START, "checking GPS speed for ${WINDOW_MS / 1000}s")

        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, INTERVAL_MS)
            .setMinUpdateIntervalMillis(INTERVAL_MS)
            .build()
        // A failed request is only logged; the timer below still closes the window as a timeout.
        runCatching { client.requestLocationUpdates(request, callback, Looper.getMainLooper()) }
            .onFailure { EventLog.record(this, EventLog.Kind.ERROR, "location updates failed: ${it.message}") }
        // If no CONFIRMED verdict arrives within WINDOW_MS, this runs finish(false).
        main.postDelayed({ finish(confirmed = false) }, WINDOW_MS)
        return START_NOT_STICKY
    }

    private fun finish(confirmed: Boolean) {
        // Cancels the pending timeout so it cannot call finish a second time after a confirmation.
        main.removeCallbacksAndMessages(null)
        runCatching { client.removeLocationUpdates(callback) }
        // Read before the confirmer is cleared, and 0 when no confirmer exists.
        val peak = confirmer?.peakSpeedMps ?: 0f
        confirmer = null
        // Only a window that is still open decides; a lockdown started by hand meanwhile stays.
        if (store.state == LockState.CONFIRMING) {
            // Both outcomes apply only while the state is still CONFIRMING; otherwise the service
            // just stops.
            if (confirmed) {
                LockdownController.enterLockdown(this, "$source confirmed, peak ${"%.1f".format(peak)} m/s")
            } else {
                EventLog.record(this, EventLog.Kind.CONFIRM_TIMEOUT, "no sustained driving speed in ${WINDOW_MS / 1000}s (peak ${"%.1f".format(peak)} m/s)")
                // A timeout returns to IDLE, and the next line re-arms the triggers.
                store.state = LockState.IDLE
                Monitoring.start(this, null)
            }
        }
        // Runs whatever the outcome, so the notification and the service always end with the
        // window.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun notification(): Notification =
        Notification.Builder(this, QuadelioApp.CHANNEL_DETECTING)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Driving check")
            .setContentText("Checking GPS speed to see whether you are driving.")
            .setOngoing(true)
            .build()

    companion object {
        private const val EXTRA_SOURCE = "source"
        private const val NOTIFICATION_ID = 1
        private const val INTERVAL_MS = 1_000L
        /** Matched to the 90 seconds in the CHANNEL_DETECTING description. */
        private const val WINDOW_MS = 90_000L

        /** Enters CONFIRMING and opens the window for a trigger from [source]. */
        fun start(context: Context, source: String) {
            // The state is set before the service starts, so finish acts only if nothing has
            // changed it in between.
            StateStore(context).state = LockState.CONFIRMING
            EventLog.record(context, EventLog.Kind.TRIGGER, source)
            context.startForegroundService(
                Intent(context, DriveConfirmService::class.java).putExtra(EXTRA_SOURCE, source),
            )
        }
    }
}
