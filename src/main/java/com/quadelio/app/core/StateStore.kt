package com.quadelio.app.core

import android.app.NotificationManager
import android.content.Context
import com.quadelio.app.unlock.TranscribeUnlockMethod

/**
 * The app's persisted state, kept in SharedPreferences so it survives a restart and a reboot.
 *
 * Every instance reads the same preferences file, so a value written through one store is seen by
 * a new one.
 */
class StateStore(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** IDLE until something else is stored; an unknown stored name also reads as IDLE. */
    var state: LockState
        get() = prefs.getString(KEY_STATE, null)
            ?.let { name -> LockState.entries.firstOrNull { it.name == name } }
            ?: LockState.IDLE
        set(value) = prefs.edit().putString(KEY_STATE, value.name).apply()

    var setupComplete: Boolean
        get() = prefs.getBoolean(KEY_SETUP_COMPLETE, false)
        set(value) = prefs.edit().putBoolean(KEY_SETUP_COMPLETE, value).apply()

    var disclaimerAcknowledged: Boolean
        get() = prefs.getBoolean(KEY_DISCLAIMER, false)
        set(value) = prefs.edit().putBoolean(KEY_DISCLAIMER, value).apply()

    /** Null means none chosen. */
    var navPackage: String?
        get() = prefs.getString(KEY_NAV_PACKAGE, null)
        set(value) = prefs.edit().putString(KEY_NAV_PACKAGE, value).apply()

    /** Null means none chosen. */
    var musicPackage: String?
        get() = prefs.getString(KEY_MUSIC_PACKAGE, null)
        set(value) = prefs.edit().putString(KEY_MUSIC_PACKAGE, value).apply()

    val unlockMethodId: String
        get() = prefs.getString(KEY_UNLOCK_METHOD, null) ?: TranscribeUnlockMethod.id

    /** The user's own filter saved by DriveDnd; INTERRUPTION_FILTER_UNKNOWN when nothing is saved. */
    var previousInterruptionFilter: Int
        get() = prefs.getInt(KEY_PREVIOUS_FILTER, NotificationManager.INTERRUPTION_FILTER_UNKNOWN)
        set(value) = prefs.edit().putInt(KEY_PREVIOUS_FILTER, value).apply()

    /** When the current pause began, in wall-clock milliseconds. */
    var suspendedAt: Long
        get() = prefs.getLong(KEY_SUSPENDED_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_SUSPENDED_AT, value).apply()

    // Monitoring's registrations, in the get/set form it calls.

    fun getActivityTransitionsActive(): Boolean = prefs.getBoolean(KEY_ACTIVITY_ACTIVE, false)

    fun setActivityTransitionsActive(active: Boolean) =
        prefs.edit().putBoolean(KEY_ACTIVITY_ACTIVE, active).apply()

    fun getGeofenceActive(): Boolean = prefs.getBoolean(KEY_GEOFENCE_ACTIVE, false)

    fun setGeofenceActive(active: Boolean) = prefs.edit().putBoolean(KEY_GEOFENCE_ACTIVE, active).apply()

    fun setLastMonitorStartedAt(at: Long) = prefs.edit().putLong(KEY_MONITOR_STARTED_AT, at).apply()

    // Doubles are stored as their raw bits, since SharedPreferences has no double type.

    fun getParkedLatitude(): Double = Double.fromBits(prefs.getLong(KEY_PARKED_LAT, 0L))

    fun setParkedLatitude(latitude: Double) =
        prefs.edit().putLong(KEY_PARKED_LAT, latitude.toRawBits()).apply()

    fun getParkedLongitude(): Double = Double.fromBits(prefs.getLong(KEY_PARKED_LNG, 0L))

    fun setParkedLongitude(longitude: Double) =
        prefs.edit().putLong(KEY_PARKED_LNG, longitude.toRawBits()).apply()

    fun getHasParkedLocation(): Boolean = prefs.getBoolean(KEY_HAS_PARKED, false)

    fun setHasParkedLocation(has: Boolean) = prefs.edit().putBoolean(KEY_HAS_PARKED, has).apply()

    private companion object {
        const val FILE = "quadelio_state"
        const val KEY_STATE = "state"
        const val KEY_SETUP_COMPLETE = "setup_complete"
        const val KEY_DISCLAIMER = "disclaimer_acknowledged"
        const val KEY_NAV_PACKAGE = "nav_package"
        const val KEY_MUSIC_PACKAGE = "music_package"
        const val KEY_UNLOCK_METHOD = "unlock_method"
        const val KEY_PREVIOUS_FILTER = "previous_interruption_filter"
        const val KEY_SUSPENDED_AT = "suspended_at"
        const val KEY_ACTIVITY_ACTIVE = "activity_transitions_active"
        const val KEY_GEOFENCE_ACTIVE = "geofence_active"
        const val KEY_MONITOR_STARTED_AT = "last_monitor_started_at"
        const val KEY_PARKED_LAT = "parked_latitude"
        const val KEY_PARKED_LNG = "parked_longitude"
        const val KEY_HAS_PARKED = "has_parked_location"
    }
}
