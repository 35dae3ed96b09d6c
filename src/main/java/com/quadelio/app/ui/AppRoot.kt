/*
 * Picks the one screen to show from a remembered route and the store's setup flag, forcing
 * onboarding until setup is complete. Back presses return home only while settings or diagnostics
 * is shown, and each screen's callback just sets the route.
 */
package com.quadelio.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.quadelio.app.core.StateStore

@Composable
fun AppRoot() {
    val context = LocalContext.current
    val store = remember { StateStore(context) }
    val resumeTick = rememberResumeTick()
    // Bumped after onboarding so the setup flag is read again.
    var setupRefresh by remember { mutableIntStateOf(0) }
    // Cached until resumeTick or setupRefresh changes, so a flag written elsewhere shows up only
    // after one of those keys moves.
    val setupComplete = remember(resumeTick, setupRefresh) { store.setupComplete }
    var route by remember { mutableStateOf(Route.HOME) }
    // The route itself is kept while onboarding is forced; e.g. route SETTINGS with setup false
    // still shows onboarding.
    val effectiveRoute = if (setupComplete) route else Route.ONBOARDING
    val overlayOpen = effectiveRoute == Route.SETTINGS || effectiveRoute == Route.DIAGNOSTICS

    BackHandler(enabled = overlayOpen) {
        route = Route.HOME
    }

    when (effectiveRoute) {
        Route.ONBOARDING -> OnboardingScreen {
            setupRefresh += 1
            route = Route.HOME
        }
        Route.HOME -> HomeScreen(
            onSettings = { route = Route.SETTINGS },
            onDiagnostics = { route = Route.DIAGNOSTICS },
        )
        Route.SETTINGS -> SettingsScreen { route = Route.HOME }
        Route.DIAGNOSTICS -> DiagnosticsScreen { route = Route.HOME }
    }
}
