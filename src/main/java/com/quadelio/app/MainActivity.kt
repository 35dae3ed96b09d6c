package com.quadelio.app

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import com.quadelio.app.core.LockState
import com.quadelio.app.core.StateStore
import com.quadelio.app.lock.LockdownController
import com.quadelio.app.ui.AppRoot
import com.quadelio.app.ui.theme.QuadelioTheme

/**
 * The app's main UI.
 *
 * We raise the lock screen whenever the UI becomes reachable while DRIVING.
 */
class MainActivity : ComponentActivity() {

    /**
     * Lazy because the activity is not usable as a Context until onCreate.
     */
    private val store by lazy { StateStore(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContent {
            QuadelioTheme {
                Surface(color = MaterialTheme.colorScheme.background) {
                    AppRoot()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume rather than only in onCreate, so returning to this task while
        // DRIVING never leaves the normal UI usable.
        if (store.state == LockState.DRIVING) {
            // Raise the lock screen and get out of the way.
            LockdownController.raiseLockScreen(this, true)
            // Finishing keeps this activity from staying behind the lock screen.
            finish()
        }
    }
}
