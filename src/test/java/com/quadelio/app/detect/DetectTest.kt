package com.quadelio.app.detect

import android.app.NotificationManager
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.ActivityTransition.ACTIVITY_TRANSITION_ENTER
import com.google.android.gms.location.DetectedActivity.IN_VEHICLE
import com.google.android.gms.location.DetectedActivity.WALKING
import com.quadelio.app.Grants
import com.quadelio.app.core.EventLog
import com.quadelio.app.core.EventLog.Kind
import com.quadelio.app.core.LockState
import com.quadelio.app.core.StateStore
import com.quadelio.app.detect.SpeedConfirmer.Verdict.BELOW
import com.quadelio.app.detect.SpeedConfirmer.Verdict.CONFIRMED
import com.quadelio.app.detect.SpeedConfirmer.Verdict.COUNTING
import com.quadelio.app.detect.SpeedConfirmer.Verdict.REJECTED
import com.quadelio.app.lock.LockdownActivity
import com.quadelio.stubs.PlayServicesStandIn
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DetectTest {
    private val app = Grants.app
    private val store = StateStore(app)
    private fun kinds() = EventLog.entries(app).map { it.kind }
    private fun spot(lat: Double) = Location("gps").apply { latitude = lat; longitude = -75.0 }
    private fun pass(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
    private fun deliver(type: Int) = PlayServicesStandIn.deliverActivityTransition(type, ACTIVITY_TRANSITION_ENTER).also { Grants.idle() }
    private fun intoVehicleWatched() = PlayServicesStandIn.registeredTransitions().any { it.activityType == IN_VEHICLE && it.transitionType == ACTIVITY_TRANSITION_ENTER }

    private fun armed() {
        store.setupComplete = true
        Grants.all()
        Monitoring.start(app, spot(40.0))
        Grants.idle()
    }

    private fun confirmService() =
        Robolectric.buildService(DriveConfirmService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()

    @Test
    fun intoVehicleThenDrivingSpeedEntersLockdown() {
        armed()
        assertEquals(1, deliver(IN_VEHICLE))
        assertEquals(LockState.CONFIRMING, store.state)
        assertTrue(Kind.TRIGGER in kinds())
        val service = confirmService()
        assertEquals("detecting", shadowOf(service).lastForegroundNotification.channelId)
        repeat(3) { pass(1); Grants.fix(10f) }
        assertEquals(LockState.DRIVING, store.state)
        assertTrue(Kind.LOCKDOWN_ENTER in kinds())
        assertEquals(LockdownActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(PlayServicesStandIn.registeredLocationCallbacks().isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun leavingParkedSpotStartsCheckThatTimesOutToIdle() {
        armed()
        assertEquals(listOf("quadelio_parked"), PlayServicesStandIn.deliverGeofenceExit(spot(40.01)))
        Grants.idle()
        assertEquals(Monitoring.SOURCE_GEOFENCE, EventLog.entries(app).first { it.kind == Kind.TRIGGER }.detail)
        confirmService()
        repeat(5) { pass(1); Grants.fix(3f) }
        pass(90)
        assertTrue(Kind.CONFIRM_TIMEOUT in kinds())
        assertEquals(LockState.IDLE, store.state)
    }

    @Test
    fun walkingWhilePausedResumesMonitoring() {
        armed()
        TripEnd.pause(app)
        Grants.idle()
        assertFalse(intoVehicleWatched())
        assertEquals(1, deliver(WALKING))
        pass(10)
        assertEquals(LockState.IDLE, store.state)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        assertTrue(intoVehicleWatched())
    }

    @Test
    fun transitionsIgnoredBeforeSetupWhileDrivingAndWalkingWhileIdle() {
        armed()
        store.setupComplete = false
        deliver(IN_VEHICLE)
        assertEquals(LockState.IDLE, store.state)
        store.setupComplete = true
        store.state = LockState.DRIVING
        deliver(IN_VEHICLE)
        assertEquals(LockState.DRIVING, store.state)
        assertNull(shadowOf(app).nextStartedService)
        store.state = LockState.IDLE
        Monitoring.watchForTripEnd(app)
        Grants.idle()
        assertEquals(1, deliver(WALKING))
        assertFalse(EventLog.entries(app).any { it.detail.startsWith("monitoring resumed") })
    }

    @Test
    fun monitoringWithoutGrantsRegistersNothing() {
        Monitoring.start(app, spot(40.0))
        Grants.idle()
        assertFalse(store.getActivityTransitionsActive() || store.getGeofenceActive())
        assertTrue(PlayServicesStandIn.registeredTransitions().isEmpty() && PlayServicesStandIn.registeredGeofences().isEmpty())
    }

    @Test
    fun rearmWithoutLocationKeepsParkedSpot() {
        armed()
        Monitoring.stop(app)
        Monitoring.start(app, null)
        Grants.idle()
        assertEquals(40.0, PlayServicesStandIn.registeredGeofences().single().latitude, 0.0)
    }

    @Test
    fun motionCheckWithoutLocationIsNotMovingAtOnce() {
        var moving: Boolean? = null
        MotionCheck.observe(app) { moving = it }
        assertEquals(false, moving)
    }

    @Test
    fun speedConfirmerRules() {
        val c = SpeedConfirmer()
        assertEquals(
            listOf(COUNTING, COUNTING, REJECTED, REJECTED, REJECTED, CONFIRMED, BELOW, COUNTING, COUNTING, CONFIRMED),
            listOf(6.7f, 8f, -1f, Float.NaN, 50f, 9f, 3f, 7f, 7f, 7f).mapIndexed { i, s -> c.accept(s != -1f, s, i != 4, 0.5f) },
        )
        assertEquals(9f, c.peakSpeedMps)
        assertEquals(CONFIRMED, c.accept(true, 20f, true, 2f))
        assertEquals(REJECTED, c.accept(true, 20f, true, 2.1f))
        c.reset()
        assertEquals(0f, c.peakSpeedMps + c.consecutive)
    }
}
