/*
 * Shows the driving screen as a portrait-only Compose activity with two faces. HOME offers media
 * controls, an optional Maps button, a two-step 911 call and an unlock link. UNLOCK hosts
 * UnlockFlow. A successful unlock does not end the lockdown at once: a motion check runs first,
 * its answer goes to LockdownController.exitLockdown, and only then does the activity finish
 * itself. The companion's inFront flag tracks whether this activity is currently resumed.
 */
package com.quadelio.app.lock

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.quadelio.app.R
import com.quadelio.app.core.Permissions
import com.quadelio.app.core.StateStore
import com.quadelio.app.detect.MotionCheck
import com.quadelio.app.ui.theme.QuadelioColors
import com.quadelio.app.ui.theme.QuadelioTheme
import com.quadelio.app.unlock.UnlockFlow

/**
 * The driving screen, held in front of every other app while DRIVING. Its HOME face offers only
 * what a driver may use; its UNLOCK face is the way out.
 */
class LockdownActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContent {
            QuadelioTheme {
                Surface(color = MaterialTheme.colorScheme.background) {
                    // The activity finishes itself only through onEnded, after the motion check
                    // has reported back.
                    LockdownScreen(onEnded = ::finish)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Set in onResume and cleared in onPause. @Volatile makes the latest value visible to
        // readers on other threads.
        inFront = true
    }

    override fun onPause() {
        inFront = false
        super.onPause()
    }

    companion object {
        /** Whether the driving screen is the resumed activity right now. */
        @Volatile
        var inFront = false
            /**
             * Only this activity's lifecycle callbacks write it.
             */
            private set
    }
}

@Composable
private fun LockdownScreen(onEnded: () -> Unit) {
    val context = LocalContext.current
    // The face that is showing. It is held in remember, so it starts at HOME again if the activity
    // is recreated.
    var panel by remember { mutableStateOf(Panel.HOME) }
    // Becomes true once the unlock succeeds. From then on the UNLOCK face shows only a waiting
    // message in place of UnlockFlow.
    var checkingMotion by remember { mutableStateOf(false) }

    // Back never leaves the driving screen; from UNLOCK it returns to HOME.
    BackHandler { panel = Panel.HOME }

    when (panel) {
        Panel.HOME -> HomePanel(onUnlock = { panel = Panel.UNLOCK })
        Panel.UNLOCK -> if (checkingMotion) {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Checking whether you are still moving…", style = MaterialTheme.typography.titleLarge)
            }
        } else {
            // onUnlocked only starts the motion check. The moving answer from MotionCheck.observe
            // is passed to exitLockdown, which decides how the lockdown ends.
            UnlockFlow(
                onUnlocked = {
                    checkingMotion = true
                    MotionCheck.observe(context) { moving ->
                        LockdownController.exitLockdown(context, moving)
                        // Runs after exitLockdown, so the lockdown state has changed before the
                        // screen goes away.
                        onEnded()
                    }
                },
                onCancel = { panel = Panel.HOME },
            )
        }
    }
}

@Composable
private fun HomePanel(onUnlock: () -> Unit) {
    val context = LocalContext.current
    // The store and both package choices are read once, when this panel enters composition. A
    // choice changed while the screen is up shows only after it is composed afresh.
    val store = remember { StateStore(context) }
    val musicPackage = remember { store.musicPackage }
    val navPackage = remember { store.navPackage }
    val media = rememberMediaLink()
    val musicIcon = rememberAppIcon(musicPackage)
    var askingToCall by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            "Driving",
            style = MaterialTheme.typography.displaySmall,
            color = MaterialTheme.colorScheme.onBackground,
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            if (musicIcon != null) {
                Image(musicIcon, contentDescription = null, modifier = Modifier.padding(end = 12.dp).size(40.dp))
            }
            Column {
                Text(
                    rememberAppLabel(musicPackage, "Media"),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    media.state.nowPlayingLine(),
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onBackground,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            MediaButton(R.drawable.ic_skip_previous, "Previous", media::previous)
            // Only the label changes with playback state; the same media::playPause handler is
            // used either way.
            MediaButton(R.drawable.ic_pause, if (media.state.isPlaying) "Pause" else "Play", media::playPause)
            MediaButton(R.drawable.ic_skip_next, "Next", media::next)
        }

        // With no navigation app chosen there is no Maps button at all.
        if (navPackage != null) {
            // Opens the chosen app by its launch intent; openApp does nothing if that package has
            // none.
            Button(
                onClick = { openApp(context, navPackage) },
                modifier = Modifier.fillMaxWidth().height(64.dp),
                shape = RoundedCornerShape(16.dp),
            ) { Text("Maps", style = MaterialTheme.typography.headlineSmall) }
        }

        // Shared by the 911 button and the confirm button, so both show in the warning colour.
        val emergency = ButtonDefaults.buttonColors(containerColor = QuadelioColors.bad, contentColor = Color.White)
        // Calling 911 takes two taps. The first shows this confirm step, the second places the
        // call, and declining returns to the single 911 button.
        if (askingToCall) {
            Text(
                "Call 911 now?",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onBackground,
            )
            // askingToCall is reset before the call starts, so the single 911 button is showing
            // when the user comes back.
            Button(
                onClick = { askingToCall = false; call911(context) },
                modifier = Modifier.fillMaxWidth().height(64.dp),
                shape = RoundedCornerShape(16.dp),
                colors = emergency,
                content = ComposableSingletonsLockdownActivityKt.callButtonContent,
            )
            OutlinedButton(
                onClick = { askingToCall = false },
                modifier = Modifier.fillMaxWidth().height(64.dp),
                shape = RoundedCornerShape(16.dp),
                content = ComposableSingletonsLockdownActivityKt.declineButtonContent,
            )
        } else {
            Button(
                onClick = { askingToCall = true },
                modifier = Modifier.fillMaxWidth().height(64.dp),
                shape = RoundedCornerShape(16.dp),
                colors = emergency,
            ) {
                Icon(painterResource(R.drawable.ic_emergency), contentDescription = null, modifier = Modifier.size(28.dp))
                Spacer(Modifier.size(8.dp))
                Text("911", style = MaterialTheme.typography.headlineSmall)
            }
        }

        // Takes up all leftover height, which pushes the unlock link to the bottom of the column.
        Spacer(Modifier.weight(1f))
        TextButton(onClick = onUnlock, modifier = Modifier.fillMaxWidth()) {
            Text("I am not driving — unlock")
        }
    }
}

@Composable
private fun MediaButton(icon: Int, label: String, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.size(72.dp)) {
        Icon(painterResource(icon), contentDescription = label, modifier = Modifier.size(48.dp))
    }
}

private fun openApp(context: Context, packageName: String) {
    // Returns silently when the package has no launcher activity, for example if it was
    // uninstalled after being chosen.
    val launch = context.packageManager.getLaunchIntentForPackage(packageName) ?: return
    // NEW_TASK lets the same call work whether the context is an activity or not.
    context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Calls outright with CALL_PHONE; without it the dialer opens with the number ready. */
private fun call911(context: Context) {
    val number = Uri.parse("tel:911")
    // ACTION_CALL needs CALL_PHONE and places the call at once; ACTION_DIAL needs no permission
    // and only fills in the number.
    val intent = if (Permissions.hasCallPhone(context)) Intent(Intent.ACTION_CALL, number)
    else Intent(Intent.ACTION_DIAL, number)
    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
