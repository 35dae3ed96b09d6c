/*
 * Holds four fully opaque ARGB colors shared app-wide through one object.
 */
package com.quadelio.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Semantic status colors. */
object QuadelioColors {
    val ok = Color(0xFF6FBF73)
    val warn = Color(0xFFE0A458)
    val bad = Color(0xFFE5534B)
    val dim = Color(0xFF868D97)
}
