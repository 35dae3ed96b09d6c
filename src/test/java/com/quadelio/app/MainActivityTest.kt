package com.quadelio.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadelio.app.core.LockState
import com.quadelio.app.core.StateStore
import com.quadelio.app.lock.LockdownActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @Test
    fun openingWhileDrivingRaisesDrivingScreenAndFinishes() {
        StateStore(Grants.app).state = LockState.DRIVING
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LockdownActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }
}
