/*
 * Resolves the active unlock method from the id saved in StateStore, falling back to
 * TranscribeUnlockMethod.
 */
package com.quadelio.app.unlock

import android.content.Context

import com.quadelio.app.core.StateStore

object UnlockMethods {
    private val all: List<UnlockMethod> = listOf(TranscribeUnlockMethod)

    /**
     * An unknown or stale id yields the default method instead of failing.
     */
    fun byId(id: String): UnlockMethod =
        all.firstOrNull { it.id == id } ?: TranscribeUnlockMethod

    fun active(context: Context): UnlockMethod =
        byId(StateStore(context).unlockMethodId)

    fun list(): List<UnlockMethod> = all
}
