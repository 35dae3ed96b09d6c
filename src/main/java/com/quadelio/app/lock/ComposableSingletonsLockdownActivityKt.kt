package com.quadelio.app.lock

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Button contents for the emergency-call confirmation prompt. */
object ComposableSingletonsLockdownActivityKt {
    /**
     * Kept in an object, so every composition reuses these same lambda instances.
     */
    internal val lambda1: @Composable RowScope.() -> Unit = {
        Text("YES — CALL 911", style = MaterialTheme.typography.headlineSmall)
    }
    /**
     * Label for the declining button.
     */
    internal val lambda2: @Composable RowScope.() -> Unit = {
        Text("NO", style = MaterialTheme.typography.headlineSmall)
    }
}
