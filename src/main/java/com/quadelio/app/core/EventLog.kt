/*
 * Keeps a bounded JSON list of timestamped events in a private SharedPreferences file and mirrors
 * each one to logcat. Every record call reads the whole list, appends one entry, trims the oldest
 * and writes the list back. So at most MAX_ENTRIES items are stored in insertion order, and
 * entries returns them reversed.
 */
package com.quadelio.app.core

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * A small, local rolling log of what the detection engine has been doing.
 *
 * Nothing here leaves the device.
 */
object EventLog {

    private const val FILE = "quadelio_log"
    private const val KEY = "entries"
    private const val MAX_ENTRIES = 120
    private const val TAG = "Quadelio"

    /**
     * ignoreUnknownKeys lets stored entries that carry extra fields still decode, instead of
     * falling into the empty-list fallback in read.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val listSerializer by lazy { ListSerializer(Entry.serializer()) }

    /**
     * Kinds are plain strings, so Entry.kind can hold any text; these are the values callers pass.
     */
    object Kind {
        const val MONITOR = "monitor"
        const val CONFIRM_START = "confirm_start"
        const val CONFIRM_READING = "confirm_reading"
        const val CONFIRM_TIMEOUT = "confirm_timeout"
        const val TRIGGER = "trigger"
        const val BLOCKED = "blocked"
        const val LOCKDOWN_ENTER = "lockdown_enter"
        const val LOCKDOWN_EXIT = "lockdown_exit"
        const val UNLOCK_FAILED = "unlock_failed"
        const val BOOT = "boot"
        const val ERROR = "error"
        const val STOPPED = "stopped"
    }

    @Serializable
    data class Entry(val at: Long, val kind: String, val detail: String)

    fun record(context: Context, kind: String, detail: String) {
        Log.i(TAG, "$kind: $detail")
        val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val entries = read(prefs).toMutableList()
        entries.add(Entry(System.currentTimeMillis(), kind, detail))
        /**
         * Removes from the front, where the oldest entries sit. With 120 stored, adding one makes
         * 121, and index 0 is removed to leave 120.
         */
        while (entries.size > MAX_ENTRIES) entries.removeAt(0)
        prefs.edit().putString(KEY, json.encodeToString(listSerializer, entries)).apply()
    }

    /** Newest first. */
    fun entries(context: Context): List<Entry> =
        read(context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)).reversed()

    fun clear(context: Context) {
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().remove(KEY).apply()
    }

    private fun read(prefs: SharedPreferences): List<Entry> {
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        // A stored string that fails to decode yields an empty list, so the next record call
        // replaces it with a one-entry list.
        return runCatching { json.decodeFromString(listSerializer, raw) }.getOrDefault(emptyList())
    }
}
