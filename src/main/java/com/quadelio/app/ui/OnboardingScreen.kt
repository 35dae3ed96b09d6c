/*
 * Shows a first-run checklist of access grants and starts monitoring once the required ones are in
 * place. Each grant's current state is read through Permissions and DriveDnd and cached against
 * the value from rememberResumeTick, so a new tick value re-reads every check. The checks are
 * grouped into cards of StatusRow entries, and each row's action either launches a runtime
 * permission request or opens a system settings page through SystemSettings or OemHelper. Only
 * five of the checks gate the start button; the rest show as warnings. Pressing start records
 * completion in StateStore, starts Monitoring and then hands control back through onDone.
 */
package com.quadelio.app.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.quadelio.app.core.Permissions
import com.quadelio.app.core.StateStore
import com.quadelio.app.detect.Monitoring
import com.quadelio.app.health.OemHelper
import com.quadelio.app.health.SelfTest
import com.quadelio.app.lock.DriveDnd

/**
 * First-run setup: lists each access grant with its current state and a way to grant it,
 * and starts monitoring once the required ones are in place.
 */
@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    val context = LocalContext.current
    // Remembered without a key, so one StateStore instance serves every recomposition; the start
    // button writes to it and the "Already set up" check reads from it.
    val store = remember { StateStore(context) }

    // Every grant check below is keyed on this value, so the displayed states refresh only when it
    // changes, not when a permission dialog or settings page reports back.
    val tick = rememberResumeTick()
    // The result callbacks are deliberately empty: the granted or denied outcome is never taken
    // from them. A row updates only when the checks are re-run on the next tick value. Each
    // permission gets its own launcher because a launcher is registered for one request flow.
    val activityLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { _ -> }
    val locationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { _ -> }
    val backgroundLocationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { _ -> }
    val notificationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { _ -> }
    val callLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { _ -> }

    // remember(tick) runs each check once per tick value instead of on every recomposition, so
    // scrolling or other recompositions do not repeat the system queries.
    val hasActivity = remember(tick) { Permissions.hasActivityRecognition(context) }
    val hasLocation = remember(tick) { Permissions.hasFineLocation(context) }
    val hasBackgroundLocation = remember(tick) { Permissions.hasBackgroundLocation(context) }
    val hasNotifications = remember(tick) { Permissions.hasNotifications(context) }
    val hasCall = remember(tick) { Permissions.hasCallPhone(context) }
    val hasOverlay = remember(tick) { Permissions.hasOverlay(context) }
    val hasAccessibility = remember(tick) { Permissions.isAccessibilityServiceEnabled(context) }
    val batteryExempt = remember(tick) { Permissions.isIgnoringBatteryOptimizations(context) }
    val hasDnd = remember(tick) { DriveDnd.hasAccess(context) }

    // Only activity recognition, fine location, background location, overlay and accessibility are
    // required. Do Not Disturb, battery exemption, phone and notifications are left out, so they
    // never block the start button. For example, if all five required grants are present but Do
    // Not Disturb access is missing, ready is true and the button is enabled, while the Do Not
    // Disturb row still shows WARN.
    val ready = hasActivity && hasLocation && hasBackgroundLocation && hasOverlay && hasAccessibility

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            "Set up",
            style = MaterialTheme.typography.displaySmall,
            color = MaterialTheme.colorScheme.onBackground,
        )
        Text(
            "Once, and then never again. Quadelio has no account, no cloud and " +
                "nothing to configure per trip.",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // 1. Motion and location.
        SectionCard {
            Text(
                "Detecting that you are driving",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // The action label is null once the grant is present; the trailing lambda is the click
            // handler that requests it.
            StatusRow(
                name = "Physical activity",
                detail = if (hasActivity) "Granted."
                else "Lets Android tell Quadelio when you get into a vehicle. " +
                    "This runs on the phone's low-power sensor chip, not on GPS.",
                level = if (hasActivity) SelfTest.Level.OK else SelfTest.Level.FAIL,
                action = if (hasActivity) null else "Allow",
            ) {
                activityLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION)
            }
            StatusRow(
                name = "Precise location",
                detail = if (hasLocation) "Granted."
                else "GPS speed is the only thing Quadelio trusts to decide you are " +
                    "really driving rather than walking or sitting on a bus.",
                level = if (hasLocation) SelfTest.Level.OK else SelfTest.Level.FAIL,
                action = if (hasLocation) null else "Allow",
            ) {
                locationLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            }
            // The action is offered only when precise location is granted and background location
            // is not, so the background request cannot be launched before fine location exists.
            // The level stays FAIL in both of the ungranted cases.
            StatusRow(
                name = "Location all the time",
                detail = when {
                    hasBackgroundLocation -> "Granted."
                    !hasLocation -> "Grant precise location first — Android will not " +
                        "offer this option until then."
                    else -> "On the next screen choose \"Allow all the time\". This is " +
                        "what lets Quadelio notice you pulling away from where you " +
                        "parked, while the app is closed. Your location is never " +
                        "stored, never logged and never leaves the phone."
                },
                level = if (hasBackgroundLocation) SelfTest.Level.OK else SelfTest.Level.FAIL,
                action = if (!hasBackgroundLocation && hasLocation) "Allow all the time"
                else null,
            ) {
                // Background location is requested on its own, after fine location. The action
                // gating above enforces that order.
                backgroundLocationLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }
        }

        // 2. The enforcement permissions.
        SectionCard {
            Text(
                "Enforcing the lockdown",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )
            StatusRow(
                name = "Accessibility service",
                detail = if (hasAccessibility) "Enabled."
                else "This is how Quadelio sees which app is in front and puts the " +
                    "driving screen back over it. It reads no content and sends " +
                    "nothing anywhere. Find Quadelio under Installed apps.",
                level = if (hasAccessibility) SelfTest.Level.OK else SelfTest.Level.FAIL,
                action = if (hasAccessibility) null else "Open accessibility settings",
            ) {
                // Accessibility, Do Not Disturb access and overlay are not runtime permission
                // requests, so these rows open settings pages instead. Their new state is only
                // seen when the checks re-run on a later tick.
                SystemSettings.accessibility(context)
            }
            // Rated WARN rather than FAIL and absent from ready, so missing Do Not Disturb access
            // is reported but does not stop setup.
            StatusRow(
                name = "Silence notifications",
                detail = if (hasDnd) "Granted."
                else "Quadelio turns on Do Not Disturb while you drive and puts " +
                    "your own setting back afterwards. Without it, messages still " +
                    "pop up over the driving screen with working Reply and Open " +
                    "buttons — which is the one gap blocking cannot close. Calls " +
                    "still come through, on your existing Do Not Disturb exceptions.",
                level = if (hasDnd) SelfTest.Level.OK else SelfTest.Level.WARN,
                action = if (hasDnd) null else "Allow Do Not Disturb",
            ) {
                SystemSettings.notificationPolicy(context)
            }
            StatusRow(
                name = "Show over other apps",
                detail = if (hasOverlay) "Granted."
                else "Without this, Android silently refuses to let Quadelio bring " +
                    "the driving screen up from the background — the detection would " +
                    "work and nothing would appear.",
                level = if (hasOverlay) SelfTest.Level.OK else SelfTest.Level.FAIL,
                action = if (hasOverlay) null else "Allow",
            ) {
                SystemSettings.overlay(context)
            }
        }

        // 3. Keeping it alive.
        SectionCard {
            Text(
                "Keeping it alive",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Text(
                "Quadelio is idle by design — it does nothing at all until you drive. " +
                    "Android sometimes reads that as an app to shut down, and a shut-down " +
                    "Quadelio fails silently. These two settings are the difference.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Battery exemption is also WARN only and does not affect ready.
            StatusRow(
                name = "Battery optimisation",
                detail = if (batteryExempt) "Exempt."
                else "Ask Android to stop optimising Quadelio.",
                level = if (batteryExempt) SelfTest.Level.OK else SelfTest.Level.WARN,
                action = if (batteryExempt) null else "Turn off optimisation",
            ) {
                SystemSettings.batteryOptimization(context)
            }

            // Only shown for manufacturers with known background restrictions.
            if (OemHelper.hasKnownRestrictions()) {
                // The level is fixed at WARN because no check of the manufacturer setting exists
                // here. The row keeps showing the warning even after the user has visited the
                // settings.
                StatusRow(
                    name = "${OemHelper.manufacturerLabel()} background limits",
                    detail = OemHelper.advice(),
                    level = SelfTest.Level.WARN,
                    action = "Open ${OemHelper.manufacturerLabel()} settings",
                ) {
                    // openSettings returns false when it could not open a settings page; in that
                    // case the guide URL is opened instead, so the button always leads somewhere.
                    if (!OemHelper.openSettings(context)) OemHelper.openGuideUrl(context)
                }
            }
        }

        // 4. Nice to have.
        SectionCard {
            Text(
                "Optional",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )
            StatusRow(
                name = "Direct 911 dialling",
                detail = if (hasCall) "Granted. The 911 button places the call."
                else "Without this the 911 button opens your dialer with the number " +
                    "ready instead of calling outright.",
                level = if (hasCall) SelfTest.Level.OK else SelfTest.Level.WARN,
                action = if (hasCall) null else "Allow",
            ) {
                // If this permission is refused, the row stays at WARN and the 911 button falls
                // back to opening the dialer, as the detail text states.
                callLauncher.launch(Manifest.permission.CALL_PHONE)
            }
            // The POST_NOTIFICATIONS runtime permission exists only from API 33 (TIRAMISU). Below
            // that the row is hidden, though hasNotifications is still computed above and simply
            // goes unused.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                StatusRow(
                    name = "Notifications",
                    detail = if (hasNotifications) "Granted."
                    else "Used for the brief notice while GPS is checking, and to " +
                        "warn you if Quadelio ever stops working.",
                    level = if (hasNotifications) SelfTest.Level.OK else SelfTest.Level.WARN,
                    action = if (hasNotifications) null else "Allow",
                ) {
                    notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }

        // 5. Disclaimer.
        SectionCard {
            // No separate acknowledgement control is shown; pressing the start button is what sets
            // disclaimerAcknowledged.
            Disclaimer()
        }

        Spacer(Modifier.height(4.dp))

        // The order matters: both flags are persisted, then Monitoring starts, and only then does
        // onDone navigate away. This way a later visit sees setupComplete even if navigation tears
        // this screen down at once. The button is disabled until ready is true.
        Button(
            onClick = {
                store.setupComplete = true
                store.disclaimerAcknowledged = true
                Monitoring.startAtCurrentLocation(context)
                onDone()
            },
            enabled = ready,
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp),
        ) {
            // The label follows ready, so a disabled button explains why instead of showing an
            // inert "Start monitoring".
            Text(
                text = if (ready) "Start monitoring" else "Grant the required items above",
                style = MaterialTheme.typography.titleLarge,
            )
        }

        // This reads the stored flag, so the exit appears on later visits even when ready is now
        // false, for example after a grant was revoked. Its onClick calls onDone directly, without
        // writing the store or starting Monitoring.
        if (store.setupComplete) {
            // Once setup has been completed, leaving without changes is allowed.
            TextButton(
                onClick = onDone,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Already set up")
            }
        }
    }
}
