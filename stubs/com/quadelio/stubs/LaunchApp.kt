// A stand-in for the phone's launcher, run under Robolectric: starts the app's LAUNCHER activity and prints its screen.
package com.quadelio.stubs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun launch() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // A phone's launcher shows an icon for each LAUNCHER activity; this stub requires exactly
        // one and throws otherwise.
        val found = context.packageManager.queryIntentActivities(home, 0).single().activityInfo
        val intent = Intent(home).setClassName(found.packageName, found.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ActivityScenario.launch<Activity>(intent).use {
            shadowOf(Looper.getMainLooper()).idle()
            println("Started ${found.name}")
            println(compose.onRoot(useUnmergedTree = true).printToString())
        }
    }
}
