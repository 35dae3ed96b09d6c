/*
 * Provides Compose helpers that look up an installed app's launcher icon and display label through
 * the PackageManager, caching each result across recompositions with remember keyed on its inputs.
 * Both return their fallback (null, or the supplied string) when the package name is null or empty
 * or when the lookup throws, such as for an uninstalled package.
 */
package com.quadelio.app.lock

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.core.graphics.drawable.toBitmap

/** Loads and remembers an installed app's launcher icon as an ImageBitmap. */
@Composable
fun rememberAppIcon(packageName: String?, sizePx: Int = 288): ImageBitmap? {
    val context = LocalContext.current
    // The icon is reloaded only when packageName or sizePx changes; with the default 288, a square
    // 288 by 288 bitmap is produced.
    return remember(packageName, sizePx) { loadAppIcon(context, packageName, sizePx) }
}

/** Resolves a package name to a human label (fallback if unavailable). */
@Composable
fun rememberAppLabel(packageName: String?, fallback: String): String {
    val context = LocalContext.current
    return remember(packageName, fallback) {
        if (packageName.isNullOrEmpty()) fallback
        else runCatching {
            val pm = context.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
        }.getOrDefault(fallback)
    }
}

private fun loadAppIcon(context: Context, packageName: String?, sizePx: Int): ImageBitmap? {
    if (packageName.isNullOrEmpty()) return null
    return runCatching {
        val drawable = context.packageManager.getApplicationIcon(packageName)
        drawable.toBitmap(sizePx, sizePx).asImageBitmap()
    }.getOrNull()
}
