/*
 * Renders the settings screen where the driver picks one navigation app and one music app, and
 * reads how to get out of a lockdown. SettingsScreen takes the saved choices from a StateStore and
 * the candidate apps from Allowlist, all remembered against a resume tick so they are read again
 * whenever that tick changes. Tapping an option writes the package to the local Compose state and
 * to the store in the same step, so the radio moves at once and the choice is saved. AppOption
 * draws each selectable row, with the app's icon when one is available.
 */
package com.quadelio.app.ui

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.quadelio.app.core.StateStore
import com.quadelio.app.lock.Allowlist
import com.quadelio.app.lock.rememberAppIcon
import com.quadelio.app.unlock.UnlockMethods

@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered without a key, so one StateStore instance lasts for the whole time the screen is
    // composed; only the values read from it are refreshed by the tick.
    val store = remember { StateStore(context) }
    val tick = rememberResumeTick()

    // Keying on tick makes remember throw the old state away and read the store again after a
    // resume. Between resumes, taps set this state directly, so the store is not read again on
    // every recomposition.
    var navPackage by remember(tick) { mutableStateOf(store.navPackage) }
    var musicPackage by remember(tick) { mutableStateOf(store.musicPackage) }

    // The lists are re-read on every resume, so anything installed, updated or
    // uninstalled while we were in the background shows up straight away.
    val navApps = remember(tick) { Allowlist.navigationApps(context) }
    val musicApps = remember(tick) { Allowlist.musicApps(context) }

    // Padding comes after verticalScroll, so it sits inside the scrolled content and scrolls away
    // with it instead of staying fixed at the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            "Settings",
            style = MaterialTheme.typography.displaySmall,
            color = MaterialTheme.colorScheme.onBackground,
        )

        SectionCard {
            Text(
                "Navigation app",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Text(
                "The Maps button opens this, and this app stays usable during a " +
                    "lockdown. With none selected there is no Maps button at all — " +
                    "better than a button that opens a chooser, which is the last " +
                    "thing to hand a moving driver.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(4.dp))
            // A null package stands for "no app". It is selected exactly when the saved value is
            // null, and tapping it clears both the local state and the stored value.
            AppOption(
                label = "None — hide the Maps button",
                packageName = null,
                selected = navPackage == null,
                onClick = { navPackage = null; store.navPackage = null },
            )
            // Rows are matched by package name, not by label. If the saved package is not in
            // navApps, for example after an uninstall, then no row is selected, not even None,
            // because navPackage is still non-null.
            navApps.forEach { (pkg, label) ->
                AppOption(
                    label = label,
                    packageName = pkg,
                    selected = navPackage == pkg,
                    onClick = { navPackage = pkg; store.navPackage = pkg },
                )
            }
            // The None row above is still shown, so an older choice can be cleared even when no
            // candidate apps are found.
            if (navApps.isEmpty()) {
                Text(
                    "No navigation apps found on this phone.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        SectionCard {
            Text(
                "Music app",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Text(
                "The Media button wears this app's icon, so you can see at a " +
                    "glance what the controls are driving. The controls themselves " +
                    "are the four buttons on the driving screen — Quadelio does not " +
                    "open the app, because a playlist to browse is the thing it is " +
                    "trying to prevent.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(4.dp))
            // Same pattern as the navigation section. Null means no music app, and musicPackage ==
            // null selects this row.
            AppOption(
                label = "None",
                packageName = null,
                selected = musicPackage == null,
                onClick = { musicPackage = null; store.musicPackage = null },
            )
            // As with navigation, a saved music package that is missing from musicApps leaves
            // every row in this section unselected.
            musicApps.forEach { (pkg, label) ->
                AppOption(
                    label = label,
                    packageName = pkg,
                    selected = musicPackage == pkg,
                    onClick = { musicPackage = pkg; store.musicPackage = pkg },
                )
            }
            if (musicApps.isEmpty()) {
                Text(
                    "No music apps found on this phone.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        SectionCard {
            Text(
                "Getting out",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // Unlike the app lists, this description is not tied to the tick. It is read again on
            // every recomposition of the screen.
            Text(
                UnlockMethods.active(context).description,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "There is nothing to set up and nothing to remember. Quadelio " +
                    "never stores a code, so there is none to forget, lose or " +
                    "reset — and no way to end up locked out of your own phone.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        SectionCard {
            Text(
                "Easier lockdowns",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }

        // Leaving the screen only calls onBack. Each choice was already saved when it was tapped,
        // so there is nothing to commit here.
        TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
            Text("Back to the driving screen")
        }
    }
}

/**
 * One radio-style row. The Surface and the RadioButton share one onClick, so tapping anywhere on
 * the row does the same thing as tapping the button itself. The background stays the same shape
 * whether the row is selected or not, and only its alpha switches between fully opaque and fully
 * transparent. When rememberAppIcon returns null, no Image is drawn and neither is its end
 * padding, so the label sits right next to the radio button. The icon has no contentDescription
 * because the label text beside it already names the app.
 */
@Composable
private fun AppOption(
    label: String,
    packageName: String?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val icon = rememberAppIcon(packageName, 96)
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = if (selected) 1f else 0f),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(selected = selected, onClick = onClick)
            if (icon != null) {
                Image(
                    icon,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 12.dp)
                        .size(28.dp),
                )
            }
            Text(
                label,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}
