/*
 * Robolectric test of the settings screen. It installs two fake packages, one answering geo VIEW
 * intents and one carrying the music category. The test then checks that both are offered by label
 * and that tapping each is stored as the navigation and music choice. install() must run before
 * launch so the screen's package queries find them.
 */
package com.quadelio.app.ui

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadelio.app.Grants
import com.quadelio.app.MainActivity
import com.quadelio.app.core.StateStore
import com.quadelio.app.unlock.TranscribeUnlockMethod
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SettingsScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Registers a package with a visible label and one activity carrying the filter, so
     * PackageManager queries for matching intents return it.
     */
    private fun install(pkg: String, label: String, filter: IntentFilter) {
        val pm = shadowOf(Grants.app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        val activity = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(activity)
        pm.addIntentFilterForActivity(activity, filter)
    }

    @Test
    fun installedAppsAreListedAndTheChoiceIsStored() {
        install("com.maps", "Atlas", IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("geo") })
        install("com.tunes", "Tunes", IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_APP_MUSIC) })
        val store = StateStore(Grants.app).apply { setupComplete = true }
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Settings").performScrollTo().performClick()
        rule.onNodeWithText("Atlas").performScrollTo().performClick()
        rule.onNodeWithText("Tunes").performScrollTo().performClick()
        // performScrollTo fails if no node has the text, so this asserts the unlock method's
        // description is shown.
        rule.onNodeWithText(TranscribeUnlockMethod.description).performScrollTo()
        // Comparing pairs checks both stored choices in one assertion and shows both values on
        // failure.
        assertEquals("com.maps" to "com.tunes", store.navPackage to store.musicPackage)
    }
}
