/*
 * Holds two fixed button-content lambdas, each drawing one line of headlineSmall text, stored as
 * object properties so every caller reuses the same instances instead of building new ones.
 */
package com.quadelio.app.lock

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Button contents for the emergency-call confirmation prompt. */
object ComposableSingletonsLockdownActivityKt {
    internal val callButtonContent: @Composable RowScope.() -> Unit = {
        Text("YES — CALL 911", style = MaterialTheme.typography.headlineSmall)
    }
    internal val declineButtonContent: @Composable RowScope.() -> Unit = {
        Text("NO", style = MaterialTheme.typography.headlineSmall)
    }
}
