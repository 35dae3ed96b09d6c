/*
 * Draws a PIN entry keypad with Jetpack Compose and supplies a shuffled digit order for it. Keypad
 * lays out four rows inside SpacedColumn, reads digits by position from the list it is given, and
 * builds each cell with Key. rememberKeypadDigits produces such a list, a random order of 0
 * through 9 kept across recompositions. Presses leave only through the onDigit and onBackspace
 * callbacks, so the caller holds the entered PIN.
 */
package com.quadelio.app.unlock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Digits in ordinary keypad order. */
private val STANDARD: List<Int> = listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 0)

/**
 * PIN keypad: three rows of three keys taken from [digits], then a blank
 * cell, the tenth digit and backspace.
 */
@Composable
fun Keypad(
    digits: List<Int>,
    onDigit: (Int) -> Unit,
    onBackspace: () -> Unit,
    modifier: Modifier = Modifier
) {
    SpacedColumn(
        modifier = modifier.fillMaxWidth()
    ) {
        for (row in 0 until 3) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                for (col in 0 until 3) {
                    // Cells read digits row by row, so row 2, col 1 takes index 7. A list shorter
                    // than nine leaves the missing cells blank and disabled.
                    val digit = digits.getOrNull(row * 3 + col)
                    Key(
                        label = digit?.toString().orEmpty(),
                        onClick = { digit?.let(onDigit) },
                        modifier = Modifier.weight(1f),
                        enabled = digit != null
                    )
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Empty bottom-left cell.
            Key(
                label = "",
                onClick = { },
                modifier = Modifier.weight(1f),
                enabled = false
            )
            // The tenth digit comes from index 9. Unlike the grid cells, this key stays enabled
            // when that index is missing, and a press then calls nothing.
            Key(
                label = digits.getOrNull(9)?.toString().orEmpty(),
                onClick = {
                    digits.getOrNull(9)?.let(onDigit)
                },
                modifier = Modifier.weight(1f)
            )
            Key(
                label = "⌫",
                onClick = onBackspace,
                modifier = Modifier.weight(1f),
                enabled = true,
                highlighted = true
            )
        }
    }
}

/**
 * Returns a random order of 0 through 9. remember keeps the same order across recompositions and
 * shuffles afresh only when scrambleKey changes.
 */
@Composable
fun rememberKeypadDigits(scrambleKey: Int): List<Int> =
    remember(scrambleKey) {
        val shuffled = (0..9).toMutableList()
        shuffled.shuffle()
        shuffled
    }

@Composable
private fun Key(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    highlighted: Boolean = false
) {
    val scheme = MaterialTheme.colorScheme
    // The disabled check comes first, so a disabled key takes the background colour even when
    // highlighted, which lets the blank cell blend in.
    val containerColor = when {
        !enabled -> scheme.background
        highlighted -> scheme.surface
        else -> scheme.surfaceVariant
    }

    // aspectRatio makes each key 1.5 times as wide as it is tall, and the equal row weights set
    // that width.
    Surface(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.aspectRatio(1.5f),
        shape = RoundedCornerShape(14.dp),
        color = containerColor,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = label,
                color = scheme.onSurface,
                fontSize = 30.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
        }
    }
}

/** Column with 10.dp spacing between its children. */
@Composable
private fun SpacedColumn(
    modifier: Modifier,
    content: @Composable () -> Unit
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        content()
    }
}
