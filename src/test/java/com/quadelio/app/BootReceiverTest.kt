package com.quadelio.app

import android.content.Intent
import com.quadelio.app.core.EventLog
import com.quadelio.app.core.LockState
import com.quadelio.app.core.StateStore
import com.quadelio.app.lock.LockdownActivity
import com.quadelio.stubs.PlayServicesStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = Grants.app
    private val store = StateStore(app)

    private fun boot(state: LockState) {
        store.state = state
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        Grants.idle()
    }

    private fun lockdownRaised() = shadowOf(app).nextStartedActivity?.component?.className == LockdownActivity::class.java.name

    @Test
    fun eachStateRestoredAfterSetupOnly() {
        Grants.all()
        boot(LockState.DRIVING)
        assertEquals(EventLog.Kind.BOOT, EventLog.entries(app).single().kind)
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(PlayServicesStandIn.registeredTransitions().isEmpty())

        store.setupComplete = true
        boot(LockState.IDLE)
        assertEquals(1, PlayServicesStandIn.registeredTransitions().size)
        boot(LockState.DRIVING)
        assertTrue(lockdownRaised())
        boot(LockState.CONFIRMING)
        assertTrue(lockdownRaised())
        assertEquals(LockState.DRIVING, store.state)
        boot(LockState.SUSPENDED)
        assertEquals(LockState.IDLE, store.state)
    }
}
