package com.quadelio.app.unlock

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import com.quadelio.app.core.EventLog

/**
 * The active [UnlockMethod] renders its own challenge; this composable
 * only wires its result to [onUnlocked], or logs a failed attempt.
 */
@Composable
fun UnlockFlow(
    onUnlocked: (String) -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered once, so a later change to the stored method id isn't picked up here.
    val method = remember { UnlockMethods.active(context) }

    // A wrong answer only logs the attempt and never cancels.
    method.Challenge(
        onResult = { correct ->
            if (correct) onUnlocked("unlocked")
            else EventLog.record(context, EventLog.Kind.UNLOCK_FAILED, "wrong number entered")
        },
        onCancel = onCancel,
    )
}
