package com.quadelio.app.unlock

import androidx.compose.runtime.Composable

/**
 * Pluggable modules for unlocking app locks.
 *
 * - [TranscribeUnlockMethod]: the default method.
 */
interface UnlockMethod {
    /**
     * UnlockMethods.byId matches this against the stored unlock method id.
     */
    val id: String
    val displayName: String
    val description: String

    @Composable
    fun Challenge(
        onResult: (success: Boolean) -> Unit,
        onCancel: () -> Unit,
    )
}
