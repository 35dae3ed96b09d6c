package com.quadelio.app.ui

import android.Manifest
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadelio.app.Grants
import com.quadelio.app.MainActivity
import com.quadelio.app.core.StateStore
import com.quadelio.stubs.PlayServicesStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class OnboardingScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startNeedsRequiredGrantsThenArmsMonitoringAtCurrentSpotAndShowsHome() {
        rule.onNodeWithText("Grant the required items above").performScrollTo().assertIsNotEnabled()
        val activity = shadowOf(rule.activity)
        rule.onNodeWithText("Open accessibility settings").performScrollTo().performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, activity.nextStartedActivity.action)
        // The first "Allow" button is the one whose request is checked; other rows may carry the
        // same label.
        rule.onAllNodesWithText("Allow")[0].performScrollTo().performClick()
        assertEquals(listOf(Manifest.permission.ACTIVITY_RECOGNITION), activity.lastRequestedPermission.requestedPermissions.toList())

        Grants.required()
        Grants.fix(0f)
        // Cycling through STARTED back to RESUMED, as when returning from a settings screen, lets
        // the screen pick up the grants made just above before the button is checked.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("Start monitoring").performScrollTo().assertIsEnabled().performClick()
        rule.waitForIdle()

        val store = StateStore(Grants.app)
        assertTrue(store.setupComplete && store.disclaimerAcknowledged)
        assertEquals(listOf("quadelio_parked"), PlayServicesStandIn.registeredGeofenceIds())
        assertTrue(PlayServicesStandIn.registeredTransitions().isNotEmpty())
        rule.onNodeWithText("Monitoring, with gaps").assertExists()
    }
}
