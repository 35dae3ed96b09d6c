/*
 * Matches the device manufacturer against a fixed table of vendors whose builds stop idle
 * background apps. For a match it supplies a display label, advice text and ways to reach that
 * vendor's screens for exempting the app. The lookup key is the lowercased Build.MANUFACTURER,
 * read again on each call, and every public method uses the same table. openSettings tries the
 * vendor's activities in order, and openGuideUrl opens a web guide addressed by that same key.
 */
package com.quadelio.app.health

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

/**
 * Manufacturers whose Android builds are known to stop apps that sit idle in the background, and
 * the screens where each lets the user exempt an app.
 */
object OemHelper {

    /**
     * Holds a vendor's display label and its candidate exemption screens, which are tried in list
     * order.
     */
    private class Oem(val label: String, val screens: List<ComponentName>)

    /**
     * Keys are lowercase so they match the lowercased manufacturer. A vendor may list several
     * screens, which act as fallbacks for one another.
     */
    private val known: Map<String, Oem> = mapOf(
        "xiaomi" to Oem("Xiaomi", listOf(
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        )),
        "huawei" to Oem("Huawei", listOf(
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
        )),
        "oppo" to Oem("OPPO", listOf(
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        )),
        "vivo" to Oem("vivo", listOf(
            ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        )),
        "oneplus" to Oem("OnePlus", listOf(
            ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),
        )),
        "samsung" to Oem("Samsung", listOf(
            ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
        )),
    )

    /**
     * A getter, so the value is read from Build each time. Lowercasing lets a reported 'AbC' find
     * key 'abc'.
     */
    private val key: String get() = Build.MANUFACTURER.orEmpty().lowercase()

    fun hasKnownRestrictions(): Boolean = key in known

    /**
     * An unknown vendor falls back to the raw manufacturer string, with its case unchanged.
     */
    fun manufacturerLabel(): String = known[key]?.label ?: Build.MANUFACTURER.orEmpty()

    fun advice(): String =
        "${manufacturerLabel()} phones can stop apps that wait in the background. Let Quadelio " +
            "start on its own and run in the background, or it may miss your next drive."

    /** Tries each of the manufacturer's own screens in turn; false if none opened. */
    fun openSettings(context: Context): Boolean =
        known[key]?.screens.orEmpty().any { screen ->
            runCatching {
                // any stops at the first screen that starts. A missing activity or a refused start
                // throws, is caught, and moves on to the next screen. An unknown vendor has no
                // screens, which gives false.
                context.startActivity(Intent().setComponent(screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.isSuccess
        }

    /** Opens a written, per-manufacturer guide in the browser. */
    fun openGuideUrl(context: Context) {
        // A failure to start the browser, such as no app handling the link, is caught and the call
        // does nothing visible.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/$key"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
