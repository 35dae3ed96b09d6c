/*
 * Runs an unlock challenge in Jetpack Compose in which the user copies two random ten-digit
 * numbers on a keypad before a shared 20-second clock runs out. Challenge keeps the round, the
 * score, the typed entry and the deadline as remembered state. The first keypress starts the
 * clock, a LaunchedEffect keyed on the deadline counts it down, and onDigit checks each full
 * entry. A wrong entry or a timeout goes through restart, which bumps round so a fresh number and
 * keypad are drawn; a wrong entry also reports onResult(false), and two correct entries in a row
 * report onResult(true).
 */
package com.quadelio.app.unlock

import android.os.SystemClock
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.random.Random

/**
 * Two random ten-digit numbers are shown and both have to be typed back correctly within 20
 * seconds. Nothing has to be remembered, but the numbers have to be read off the screen.
 */
object TranscribeUnlockMethod : UnlockMethod {

    override val id = "transcribe"
    override val displayName = "Copy the numbers"
    override val description =
        "2 random 10-digit numbers, shown on screen and typed back within 20 seconds. " +
            "Nothing to remember, nothing to forget — but it cannot be done without looking at the phone."

    /**
     * Number of correct entries needed; the header shows solved + 1 of it, so "1 of 2" and then "2
     * of 2".
     */
    private const val ROUNDS = 2
    /**
     * One budget for all rounds: a correct entry does not reset deadline, so both numbers must be
     * typed within 20 000 ms of the first keypress.
     */
    private const val TIME_LIMIT_MS = 20_000L

    @Composable
    override fun Challenge(onResult: (Boolean) -> Unit, onCancel: () -> Unit) {
        // Bumped after each correct entry and by restart; it keys both target and the keypad, so
        // every change draws a new number and keypad.
        var round by remember { mutableIntStateOf(0) }
        // Reset to 0 by restart, so a miss on the second number sends the user back to the first.
        var solved by remember { mutableIntStateOf(0) }
        var entry by remember { mutableStateOf("") }
        // deadline is a SystemClock.elapsedRealtime() reading so it is unaffected by changes to
        // the device's wall clock; 0 means the clock has not started yet.
        var deadline by remember { mutableLongStateOf(0L) }
        var remainingMs by remember { mutableLongStateOf(TIME_LIMIT_MS) }
        var message by remember { mutableStateOf<String?>(null) }

        val target = remember(round) { randomDigits(10) }
        val keypad = rememberKeypadDigits(round)

        // Sets the deadline only while the clock is idle, so later digits in the same attempt do
        // not extend it.
        fun startClock() {
            if (deadline == 0L) deadline = SystemClock.elapsedRealtime() + TIME_LIMIT_MS
        }

        // Zeroing deadline also relaunches the countdown effect, which then puts remainingMs back
        // to the full limit.
        fun restart(reason: String) {
            entry = ""; solved = 0; deadline = 0L; remainingMs = TIME_LIMIT_MS
            round += 1
            message = reason
        }

        // Setting deadline starts this loop, and zeroing it cancels the loop; the 50 ms poll keeps
        // the bar moving. Once the reading passes the deadline, remainingMs is clamped to 0 and
        // restart discards the attempt without calling onResult.
        LaunchedEffect(deadline) {
            if (deadline == 0L) { remainingMs = TIME_LIMIT_MS; return@LaunchedEffect }
            while (true) {
                val left = deadline - SystemClock.elapsedRealtime()
                remainingMs = left.coerceAtLeast(0L)
                if (left <= 0L) break
                delay(50)
            }
            restart("Out of time. Here is a new number.")
        }

        // Fraction of the budget left, e.g. 5 000 ms remaining gives 0.25; the animation smooths
        // the 50 ms steps.
        val indicatorProgress by animateFloatAsState(
            targetValue = remainingMs.toFloat() / TIME_LIMIT_MS,
            label = "unlock-countdown",
        )

        fun onDigit(digit: Int) {
            startClock()
            message = null
            if (entry.length >= 10) return
            val next = entry + digit
            // Up to nine digits are stored. The tenth completes the attempt and is compared
            // without being kept, so entry goes from nine digits straight back to empty.
            if (next.length < 10) {
                entry = next
                return
            }

            if (next == target) {
                val nextSolved = solved + 1
                // With ROUNDS = 2, the first match makes nextSolved 1 and moves on, and the second
                // makes it 2 and reports success without changing state.
                if (nextSolved >= ROUNDS) {
                    onResult(true)
                    return
                }
                solved = nextSolved
                entry = ""
                round += 1
            } else {
                // A mismatch resets the clock and the count first, then reports failure once.
                restart("That did not match. Here is a new number.")
                onResult(false)
            }
        }

        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Type this number",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onBackground,
            )
            Text(
                "${solved + 1} of $ROUNDS · only if you are stopped",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(10.dp))

            // Shows a full bar until the first keypress and switches to the error color under 5
            // 000 ms left; clearAndSetSemantics keeps it out of accessibility services.
            LinearProgressIndicator(
                progress = { if (deadline == 0L) 1f else indicatorProgress },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clearAndSetSemantics { },
                trackColor = MaterialTheme.colorScheme.surfaceVariant,
                color = if (remainingMs < 5000 && deadline != 0L) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.primary,
            )

            Spacer(Modifier.height(14.dp))
            Text(
                text = group(target),
                modifier = Modifier.fillMaxWidth(),
                fontSize = 34.sp,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(6.dp))
            // Pads the typed digits with dots to ten places so the grouping lines up with the
            // target, e.g. "123" shows as "123 ··· ····".
            Text(
                text = group(entry.padEnd(10, '·')),
                modifier = Modifier.fillMaxWidth(),
                fontSize = 30.sp,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Medium,
                letterSpacing = 1.sp,
                textAlign = TextAlign.Center,
                color = if (entry.isEmpty()) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.onSurface,
            )

            message?.let {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                )
            }

            Spacer(Modifier.height(12.dp))
            // Backspace only drops the last digit and does nothing on an empty entry; it neither
            // starts the clock nor clears the message.
            Keypad(
                digits = keypad,
                // A lambda rather than ::onDigit: references to a local fun are equal across
                // compositions, so a key that kept its place would keep the last round's target.
                onDigit = { onDigit(it) },
                onBackspace = { entry = entry.dropLast(1) },
            )
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = onCancel) {
                Text("Cancel — I have nowhere to be")
            }
        }
    }

    /**
     * For count 10 this gives a first digit from 1 to 9 plus nine digits from 0 to 9, since
     * nextInt's upper bound is exclusive.
     */
    private fun randomDigits(count: Int): String = buildString {
        // Leading digit is never zero.
        append(Random.nextInt(1, 10))
        repeat(count - 1) { append(Random.nextInt(0, 10)) }
    }

    /** "1234567890" -> "123 456 7890"; a lone trailing digit is joined to the group before it. */
    private fun group(value: String): String {
        val chunks = value.chunked(3).toMutableList()
        // Only a one-character tail is merged, so 7 digits give "123 4567" and 4 give "1234"; an
        // empty string yields no chunks and returns empty.
        if (chunks.size > 1 && chunks.last().length == 1) {
            val last = chunks.removeAt(chunks.lastIndex)
            chunks[chunks.lastIndex] = chunks.last() + last
        }
        return chunks.joinToString(" ")
    }
}
