/*
 * Builds the health report shown to the user. run() asks Permissions, StateStore, DriveDnd,
 * OemHelper and the media-access check for the live state of each requirement. Each answer becomes
 * a Check with a title, detail text, severity and the Action that would fix it. A passing check
 * becomes OK with no action. The vendor and notification rows are left out entirely when they do
 * not apply, and verdict() reduces the list to its worst level.
 */
package com.quadelio.app.health

import android.content.Context
import android.os.Build
import com.quadelio.app.core.LockState
import com.quadelio.app.core.Permissions
import com.quadelio.app.core.StateStore
import com.quadelio.app.lock.DriveDnd
import com.quadelio.app.lock.hasMediaAccess

/**
 * Checks the device for everything Quadelio needs, live, each time it runs. The required grants
 * are the ones onboarding gates its start button on (FAIL); the rest lower the odds (WARN).
 */
object SelfTest {

    /** Ordered by severity, so the worst of several is their maximum. */
    enum class Level { OK, WARN, FAIL }

    /**
     * The fixes the UI can offer. A Check carries at most one, and none when it passes.
     */
    enum class Action {
        GRANT_ACTIVITY_RECOGNITION,
        GRANT_LOCATION,
        GRANT_BACKGROUND_LOCATION,
        GRANT_OVERLAY,
        ENABLE_ACCESSIBILITY,
        GRANT_DND,
        DISABLE_BATTERY_OPTIMIZATION,
        OPEN_OEM_SETTINGS,
        GRANT_CALL_PHONE,
        GRANT_NOTIFICATIONS,
        GRANT_MEDIA,
        SET_NAV_APP,
        RESUME_NOW,
    }

    /**
     * One row of the report. action is null when the check passed or when no single fix applies,
     * as for the triggers row.
     */
    data class Check(
        val title: String,
        val detail: String,
        val level: Level,
        val action: Action?,
    )

    /**
     * Returns the rows in a fixed order, with the required FAIL-level grants first. Rows that do
     * not apply on this device are null and are dropped by listOfNotNull.
     */
    fun run(context: Context): List<Check> {
        val store = StateStore(context)
        /**
         * Both trigger flags are what the store last recorded about the registrations, not a fresh
         * query to the location service.
         */
        val activityTrigger = store.getActivityTransitionsActive()
        val geofenceTrigger = store.getGeofenceActive()
        return listOfNotNull(
            check(
                "Physical activity", Permissions.hasActivityRecognition(context), Level.FAIL,
                "Needed to notice you getting into a vehicle.", Action.GRANT_ACTIVITY_RECOGNITION,
            ),
            check(
                "Precise location", Permissions.hasFineLocation(context), Level.FAIL,
                "Needed to confirm a drive by GPS speed.", Action.GRANT_LOCATION,
            ),
            check(
                "Location all the time", Permissions.hasBackgroundLocation(context), Level.FAIL,
                "Needed to notice you leaving where you parked.", Action.GRANT_BACKGROUND_LOCATION,
            ),
            check(
                "Show over other apps", Permissions.hasOverlay(context), Level.FAIL,
                "Without it the driving screen cannot come up from the background.", Action.GRANT_OVERLAY,
            ),
            check(
                "Accessibility service", Permissions.isAccessibilityServiceEnabled(context), Level.FAIL,
                "Without it other apps stay usable during a lockdown.", Action.ENABLE_ACCESSIBILITY,
            ),
            check(
                "Triggers", activityTrigger && geofenceTrigger,
                if (activityTrigger || geofenceTrigger) Level.WARN else Level.FAIL,
                when {
                    // Reached only when exactly one trigger is up; with both up the check passes
                    // and this text is not used. For example, activity=true with geofence=false
                    // gives WARN with this message, and both false gives FAIL with the last one.
                    activityTrigger -> "The parked-spot trigger is not registered."
                    geofenceTrigger -> "The into-vehicle trigger is not registered."
                    else -> "Neither trigger is registered, so no drive can be detected."
                },
                null,
            ),
            check(
                "Silence notifications", DriveDnd.hasAccess(context), Level.WARN,
                "Messages can pop up over the driving screen.", Action.GRANT_DND,
            ),
            check(
                "Battery optimisation", Permissions.isIgnoringBatteryOptimizations(context), Level.WARN,
                "Android may stop Quadelio while it waits.", Action.DISABLE_BATTERY_OPTIMIZATION,
            ),
            if (OemHelper.hasKnownRestrictions()) {
                // The vendor's settings cannot be read from here, so a known vendor always gets
                // this WARN, whatever the user has already changed.
                Check("${OemHelper.manufacturerLabel()} background limits", OemHelper.advice(), Level.WARN, Action.OPEN_OEM_SETTINGS)
            } else null,
            check(
                "Direct 911 dialling", Permissions.hasCallPhone(context), Level.WARN,
                "The 911 button opens the dialer instead of calling.", Action.GRANT_CALL_PHONE,
            ),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Only on API 33 and later, where notifications need a runtime grant; on older
                // versions this row is left out.
                check(
                    "Notifications", Permissions.hasNotifications(context), Level.WARN,
                    "The driving check and warnings cannot be shown.", Action.GRANT_NOTIFICATIONS,
                )
            } else null,
            check(
                "Media controls", hasMediaAccess(context), Level.WARN,
                "The driving screen cannot show or control what is playing.", Action.GRANT_MEDIA,
            ),
            check(
                "Navigation app", store.navPackage != null, Level.WARN,
                "No maps app is chosen, so the driving screen has no Maps button.", Action.SET_NAV_APP,
            ),
            check(
                "Paused", store.state != LockState.SUSPENDED, Level.WARN,
                "Quadelio stood down for this trip.", Action.RESUME_NOW,
            ),
        )
    }

    /** The worst level among [checks]; OK when there are none. */
    fun verdict(checks: List<Check>): Level = checks.maxOfOrNull { it.level } ?: Level.OK

    /**
     * The ok flag picks between an OK row with no action and a row at failLevel with the given
     * problem text and fix.
     */
    private fun check(title: String, ok: Boolean, failLevel: Level, problem: String, fix: Action?) =
        if (ok) Check(title, "OK.", Level.OK, null) else Check(title, problem, failLevel, fix)
}
