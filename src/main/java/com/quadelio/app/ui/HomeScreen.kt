/*
 * Works out and shows whether monitoring is protecting the user right now, by re-running the
 * self-test checks rather than trusting a stored flag. On each new value from rememberResumeTick,
 * HomeScreen first clears a stale pause. It then reads the pause state and runs SelfTest, turning
 * the verdict into a headline, an explanation and a list of checks that still need fixing.
 * actionLabel and runAction map each SelfTest.Action to button text and to the screen that button
 * opens. The two must stay in step: all five permission actions share one label because they all
 * open the app details page.
 */
package com.quadelio.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quadelio.app.core.LockState
import com.quadelio.app.core.StateStore
import com.quadelio.app.detect.Monitoring
import com.quadelio.app.detect.TripEnd
import com.quadelio.app.health.OemHelper
import com.quadelio.app.health.SelfTest
import com.quadelio.app.lock.LockdownController

/**
 * The home screen. It shows whether Quadelio is monitoring right now.
 *
 * The answer comes from actually running the self-test checks, not from a stored flag.
 */
@Composable
fun HomeScreen(
    onSettings: () -> Unit,
    onDiagnostics: () -> Unit
) {
    val context = LocalContext.current
    // Remembered so one StateStore serves every recomposition instead of a new one being built
    // each time.
    val store = remember { StateStore(context) }

    val tick = rememberResumeTick()
    // Resume a stale pause first, so the state read below is current.
    val resumed = remember(tick) { TripEnd.resumeIfStale(context) }
    // Each new emission re-keys both the pause read and the self-test below, so the screen
    // reflects monitor changes without waiting for the next tick.
    val monitors by Monitoring.monitorResults.collectAsStateWithLifecycle()
    // Keyed on resumed as well as tick, so the state is read only after resumeIfStale has run for
    // this tick and sees a pause it just cleared; and on monitors, since a resume re-arms monitoring.
    val paused = remember(tick, resumed, monitors) { store.state == LockState.SUSPENDED }

    // SelfTest.run executes only when tick or monitors change; ordinary recompositions reuse the
    // last result.
    val checks = remember(tick, monitors) { SelfTest.run(context) }
    val overall = remember(checks) { SelfTest.verdict(checks) }
    // Everything not OK counts as needing attention, so WARN-level checks are listed alongside
    // failures.
    val actionable = remember(checks) { checks.filter { it.level != SelfTest.Level.OK } }

    // Keyed on tick only, so it fires once per tick value and uses the paused value from that
    // composition. It starts nothing before setup completes or while a trip pause is in force.
    LaunchedEffect(tick) {
        // Make sure the whole pipeline is up the moment the user looks.
        if (store.setupComplete && !paused) Monitoring.start(context, null)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            text = "Quadelio",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        Text(
            text = when {
                // Paused is tested first, so a pause hides the verdict; any level other than OK or
                // WARN falls through to the failure text.
                paused -> "Paused"
                overall == SelfTest.Level.OK -> "Monitoring"
                overall == SelfTest.Level.WARN -> "Monitoring, with gaps"
                else -> "Not protecting you"
            },
            style = MaterialTheme.typography.displaySmall,
            color = when {
                // A pause always takes the warning colour, whatever the verdict says.
                paused -> levelColor(SelfTest.Level.WARN)
                else -> levelColor(overall)
            }
        )

        Text(
            text = when {
                // The order of cases matches the headline above, so headline and explanation
                // always describe the same state.
                paused -> "You unlocked while the vehicle was moving, so Quadelio stood down for this trip. It starts monitoring again when the journey ends."
                overall == SelfTest.Level.OK -> "Both triggers are registered. Nothing is running until you drive."
                overall == SelfTest.Level.WARN -> "Quadelio will probably work, but something below reduces the odds."
                else -> "Something required is missing. Quadelio will not lock down if you drive right now."
            },
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // Shown only while paused. After the resume call, the screen shows the new state once
        // monitors emits or tick changes, since that is when paused is recomputed.
        if (paused) {
            // Stood down for this trip: offer to start monitoring again right away.
            OutlinedButton(
                onClick = { TripEnd.resume(context, "resumed by hand") },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                shape = RoundedCornerShape(14.dp)
            ) { Text("Resume monitoring") }
        }

        // Always available, even while paused or with failing checks, and it does not consult the
        // verdict.
        Button(
            onClick = { LockdownController.enterLockdown(context, "started by hand") },
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp),
            shape = RoundedCornerShape(16.dp)
        ) { Text("Start lockdown") }

        // The whole card is left out when every check is OK.
        if (actionable.isNotEmpty()) {
            SectionCard {
                // Exactly one item reads "One thing to fix"; three read "3 things to fix".
                Text(
                    text = if (actionable.size == 1) "One thing to fix"
                    else "${actionable.size} things to fix",
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onSurface
                )
                actionable.forEach { check ->
                    val actionLabel = check.action?.let { actionLabel(it) }
                    // The callback is remembered per action, context and onSettings, so StatusRow
                    // gets the same lambda across recompositions. A check without an action gets
                    // neither a label nor a callback.
                    val onAction = check.action?.let { action ->
                        remember(context, action, onSettings) { { runAction(context, action, onSettings) } }
                    }
                    StatusRow(
                        title = check.title,
                        detail = check.detail,
                        level = check.level,
                        actionLabel = actionLabel,
                        onAction = onAction
                    )
                }
            }
        }

        SectionCard {
            DoNotDriveAlone()
        }

        Spacer(Modifier.height(4.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            OutlinedButton(
                onClick = onSettings,
                modifier = Modifier
                    .weight(1f)
                    .height(56.dp),
                shape = RoundedCornerShape(14.dp)
            ) { Text("Settings") }

            OutlinedButton(
                onClick = onDiagnostics,
                modifier = Modifier
                    .weight(1f)
                    .height(56.dp),
                shape = RoundedCornerShape(14.dp)
            ) { Text("Diagnostics") }
        }
    }
}

/**
 * An exhaustive when over the enum, so adding an Action fails to compile until it has a label
 * here. The five permission actions share "Fix in app settings" because runAction sends each of
 * them to the app details page.
 */
fun actionLabel(action: SelfTest.Action): String = when (action) {
    SelfTest.Action.GRANT_OVERLAY -> "Allow display over apps"
    SelfTest.Action.ENABLE_ACCESSIBILITY -> "Open accessibility settings"
    SelfTest.Action.DISABLE_BATTERY_OPTIMIZATION -> "Turn off optimisation"
    SelfTest.Action.OPEN_OEM_SETTINGS -> "Open manufacturer settings"
    SelfTest.Action.SET_NAV_APP -> "Choose a maps app"
    SelfTest.Action.RESUME_NOW -> "Monitor again"
    SelfTest.Action.GRANT_ACTIVITY_RECOGNITION,
    SelfTest.Action.GRANT_LOCATION,
    SelfTest.Action.GRANT_BACKGROUND_LOCATION,
    SelfTest.Action.GRANT_NOTIFICATIONS,
    SelfTest.Action.GRANT_CALL_PHONE -> "Fix in app settings"
    SelfTest.Action.GRANT_DND -> "Allow Do Not Disturb"
    SelfTest.Action.GRANT_MEDIA -> "Allow notification access"
}

/**
 * Performs what the matching actionLabel text promises; most branches open a system settings
 * screen through SystemSettings.
 */
fun runAction(
    context: Context,
    action: SelfTest.Action,
    onSettings: () -> Unit
) {
    when (action) {
        SelfTest.Action.GRANT_ACTIVITY_RECOGNITION,
        SelfTest.Action.GRANT_LOCATION,
        SelfTest.Action.GRANT_BACKGROUND_LOCATION,
        SelfTest.Action.GRANT_NOTIFICATIONS,
        SelfTest.Action.GRANT_CALL_PHONE -> SystemSettings.appDetails(context)
        SelfTest.Action.GRANT_OVERLAY -> SystemSettings.overlay(context)
        SelfTest.Action.ENABLE_ACCESSIBILITY -> SystemSettings.accessibility(context)
        SelfTest.Action.DISABLE_BATTERY_OPTIMIZATION -> SystemSettings.batteryOptimization(context)
        // Tries the manufacturer's own settings screen first, and opens the guide URL only when
        // openSettings returns false.
        SelfTest.Action.OPEN_OEM_SETTINGS -> {
            if (!OemHelper.openSettings(context)) {
                OemHelper.openGuideUrl(context)
            }
        }
        // The maps app is chosen inside the app, so this delegates to the caller's settings
        // navigation instead of a system screen.
        SelfTest.Action.SET_NAV_APP -> onSettings()
        // Same call and reason text as the Resume monitoring button, so both paths end a pause the
        // same way.
        SelfTest.Action.RESUME_NOW -> TripEnd.resume(context, "resumed by hand")
        SelfTest.Action.GRANT_DND -> SystemSettings.notificationPolicy(context)
        SelfTest.Action.GRANT_MEDIA -> SystemSettings.notificationListener(context)
    }
}
