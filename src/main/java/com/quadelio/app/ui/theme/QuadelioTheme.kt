package com.quadelio.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/** The app's dark Material theme; status colours stay in [QuadelioColors]. */
@Composable
fun QuadelioTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = darkColorScheme(error = QuadelioColors.bad), content = content)
}
