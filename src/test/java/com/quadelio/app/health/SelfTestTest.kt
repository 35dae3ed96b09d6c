/*
 * Checks, under Robolectric, how SelfTest.run grades its "Triggers" check from the two flags held
 * in StateStore, and that SelfTest.verdict returns the worst level of a list of checks.
 */
package com.quadelio.app.health

import com.quadelio.app.Grants
import com.quadelio.app.core.StateStore
import com.quadelio.app.health.SelfTest.Level
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SelfTestTest {
    @Test
    fun triggersFailWithNeitherWarnWithOneOkWithBoth() {
        val store = StateStore(Grants.app)
        // Sets both flags in the shared store and then reruns the whole self-test, so each call
        // grades exactly the given pair.
        val level = { activity: Boolean, fence: Boolean ->
            store.setActivityTransitionsActive(activity)
            store.setGeofenceActive(fence)
            SelfTest.run(Grants.app).single { it.title == "Triggers" }.level
        }
        // The four calls cover every pair of flags: one flag alone gives WARN, and only both
        // together give OK.
        assertEquals(
            listOf(Level.FAIL, Level.WARN, Level.WARN, Level.OK),
            listOf(level(false, false), level(true, false), level(false, true), level(true, true)),
        )
    }

    @Test
    fun verdictIsTheWorstLevel() {
        fun check(level: Level) = SelfTest.Check("", "", level, null)
        // An empty list gives OK, so a verdict with nothing to check passes.
        assertEquals(Level.OK, SelfTest.verdict(emptyList()))
        assertEquals(Level.FAIL, SelfTest.verdict(listOf(check(Level.WARN), check(Level.FAIL), check(Level.OK))))
    }
}
