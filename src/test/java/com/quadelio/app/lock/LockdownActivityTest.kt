/*
 * Drives LockdownActivity under Robolectric with every grant given and lockdown already entered.
 * It checks the media keys, the chosen music and maps apps, the emergency call prompt and the
 * number-typing unlock challenge. It then checks how a location fix after unlocking either ends
 * lockdown or pauses it for the trip. Shadows record started activities, media key events and
 * notifications, and PlayServicesStandIn records the geofences and activity transitions that were
 * registered.
 */
package com.quadelio.app.lock

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.gms.location.ActivityTransition.ACTIVITY_TRANSITION_ENTER as ENTER
import com.google.android.gms.location.ActivityTransition.ACTIVITY_TRANSITION_EXIT as EXIT
import com.google.android.gms.location.DetectedActivity
import com.quadelio.app.Grants
import com.quadelio.app.Grants.app
import com.quadelio.app.core.EventLog
import com.quadelio.app.core.LockState
import com.quadelio.app.core.StateStore
import com.quadelio.app.unlock.TranscribeUnlockMethod
import com.quadelio.stubs.PlayServicesStandIn
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LockdownActivityTest {
    /**
     * Order 0 makes this rule the outer one, so grants, lockdown state and the cleared start queue
     * are in place before the compose rule launches LockdownActivity.
     */
    @get:Rule(order = 0) val setup = object : ExternalResource() {
        override fun before() {
            Grants.all()
            // Sets a known filter so unlockWhenStoppedEndsLockdown can check that it holds once
            // lockdown has ended.
            nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS)
            LockdownController.enterLockdown(app, "test")
            // Empties the queue of started activities, so started() sees only what a click in the
            // test launched.
            shadowOf(app).clearNextStartedActivities()
        }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<LockdownActivity>()

    /**
     * This is a getter, so each use builds a fresh StateStore over app and reads the current
     * values.
     */
    private val store get() = StateStore(app)
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun started() = shadowOf(app).nextStartedActivity

    @Test fun mediaControlsSendKeysWithoutSession() {
        rule.onNodeWithText("Nothing playing").assertExists()
        for (d in listOf("Previous", "Play", "Next")) rule.onNodeWithContentDescription(d).performClick()
        val keys = shadowOf(app.getSystemService(AudioManager::class.java)).dispatchedMediaKeyEvents
        // Each key must arrive as DOWN then UP, in the order PREVIOUS, PLAY_PAUSE, NEXT, which
        // makes six events.
        assertEquals(
            listOf(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT)
                .flatMap { listOf(KeyEvent.ACTION_DOWN to it, KeyEvent.ACTION_UP to it) },
            keys.map { it.action to it.keyCode },
        )
    }

    @Test fun musicLabelAndMapsButtonFollowChosenApps() {
        rule.onNodeWithText("Maps").assertDoesNotExist()
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = "com.tunes"
            applicationInfo = ApplicationInfo().apply { packageName = "com.tunes"; nonLocalizedLabel = "Tunes" }
        })
        val maps = ComponentName("com.maps", "com.maps.Main")
        pm.addActivityIfNotPresent(maps)
        pm.addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        store.musicPackage = "com.tunes"
        store.navPackage = "com.maps"
        // Recreates the activity so it is built again after the store names the music and maps
        // packages.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Tunes").assertExists()
        click("Maps")
        assertEquals(maps, started().component)
    }

    /**
     * The first NO dismisses the prompt. A YES with CALL_PHONE granted places an ACTION_CALL to
     * tel:911, and once the permission is denied, the same YES falls back to ACTION_DIAL.
     */
    @Test fun emergencyCallAsksFirst() {
        click("911")
        click("NO")
        click("911")
        click("YES — CALL 911")
        started().let { assertEquals(Intent.ACTION_CALL to Uri.parse("tel:911"), it.action to it.data) }
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        click("911")
        click("YES — CALL 911")
        assertEquals(Intent.ACTION_DIAL, started().action)
    }

    /**
     * Takes the first node whose text is shaped like "555 123 4567" and strips its spaces, giving
     * "5551234567".
     */
    private fun target() = rule.onAllNodes(SemanticsMatcher("number") { n ->
        n.config.getOrElse(Text) { emptyList() }.any { Regex("\\d{3} \\d{3} \\d{4}").matches(it.text) }
    }).onFirst().fetchSemanticsNode().config[Text][0].text.replace(" ", "")

    /**
     * Clicks each digit's key by its text, scrolling to the key first so the click lands.
     */
    private fun type(number: String) = number.forEach { rule.onNodeWithText("$it").performScrollTo().performClick() }

    private fun unlock() {
        click("I am not driving — unlock")
        // Reads the target again for each round because it changes; two typed numbers complete the
        // challenge.
        repeat(2) { type(target()) }
    }

    @Test fun rightNumbersUnlockEveryRound() {
        val results = mutableListOf<Boolean>()
        var attempt by mutableIntStateOf(0)
        // key(attempt) rebuilds the Challenge whenever attempt changes, so each round gets a fresh
        // number, and results collects every value passed to the callback.
        rule.activity.setContent { key(attempt) { TranscribeUnlockMethod.Challenge({ results += it }, {}) } }
        repeat(20) { repeat(2) { type(target()) }; attempt++ }
        assertEquals(List(20) { true }, results)
    }

    @Test fun wrongNumberIsLoggedAndCancelReturnsHome() {
        click("I am not driving — unlock")
        val first = target()
        // Maps 9 to 1 and every other digit to 9, so each position differs: "5551234567" becomes
        // "9999999999".
        type(first.map { if (it == '9') '1' else '9' }.joinToString(""))
        assertTrue("unlock_failed" in EventLog.entries(app).map { it.kind })
        // A failed attempt must show a new number.
        assertNotEquals(first, target())
        rule.onNodeWithText("Cancel — I have nowhere to be").performScrollTo().performClick()
        rule.onNodeWithText("I am not driving — unlock").assertExists()
    }

    @Test fun unlockWhenStoppedEndsLockdown() {
        val screen = rule.activity
        unlock()
        // Advances the main looper clock 8 seconds so delayed work after the unlock runs before
        // the fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        Grants.fix(0f, lat = 41.0)
        assertEquals(LockState.IDLE, store.state)
        assertTrue(EventLog.Kind.LOCKDOWN_EXIT in EventLog.entries(app).map { it.kind })
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, nm.currentInterruptionFilter)
        // The single geofence left registered is centred on the latitude of the fix just given.
        assertEquals(41.0, PlayServicesStandIn.registeredGeofences().single().latitude, 0.0)
        assertTrue(screen.isFinishing)
    }

    @Test fun unlockWhileMovingPausesForTrip() {
        unlock()
        // Two fixes with 3f, one second apart, must leave the store SUSPENDED.
        Grants.fix(3f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Grants.fix(3f)
        assertEquals(LockState.SUSPENDED, store.state)
        val note = shadowOf(nm).allNotifications.single()
        assertEquals("paused" to "Paused for this trip", note.channelId to shadowOf(note).contentTitle)
        // Compared as a set, so only which transitions were registered counts, not their order or
        // how they are split across PendingIntents.
        assertEquals(
            setOf(DetectedActivity.IN_VEHICLE to EXIT, DetectedActivity.WALKING to ENTER, DetectedActivity.STILL to ENTER),
            PlayServicesStandIn.registeredTransitions().map { it.activityType to it.transitionType }.toSet(),
        )
    }
}
