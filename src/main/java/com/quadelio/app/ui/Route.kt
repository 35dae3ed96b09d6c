/*
 * Names the four screens AppRoot can show, one at a time.
 */
package com.quadelio.app.ui

internal enum class Route {
    ONBOARDING,
    HOME,
    SETTINGS,
    DIAGNOSTICS,
}
