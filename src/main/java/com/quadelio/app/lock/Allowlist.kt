package com.quadelio.app.lock

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telecom.TelecomManager
import com.quadelio.app.core.StateStore

/** What stays usable during a lockdown, and the candidate apps the user can choose from. */
object Allowlist {

    /**
     * This app, the chosen navigation app and the phone apps (calls and 911). Everything else is
     * blocked, an unknown package included. The package alone decides; [className] is not needed.
     */
    fun isAllowed(context: Context, packageName: String?, className: String?): Boolean {
        if (packageName == null) return false
        return packageName == context.packageName ||
            packageName == StateStore(context).navPackage ||
            packageName in phonePackages(context)
    }

    /** Installed apps that open a `geo:` location, as (package, label) sorted by label. */
    fun navigationApps(context: Context): List<Pair<String, String>> =
        handlers(context, Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=")))

    /** Installed music players, as (package, label) sorted by label. */
    fun musicApps(context: Context): List<Pair<String, String>> =
        handlers(context, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MUSIC))

    private fun handlers(context: Context, intent: Intent): List<Pair<String, String>> {
        val pm = context.packageManager
        return pm.queryIntentActivities(intent, 0)
            .map { it.activityInfo.applicationInfo }
            .distinctBy { it.packageName }
            .filter { it.packageName != context.packageName }
            .map { it.packageName to pm.getApplicationLabel(it).toString() }
            .sortedBy { it.second.lowercase() }
    }

    private fun phonePackages(context: Context): Set<String> = buildSet {
        context.getSystemService(TelecomManager::class.java)?.defaultDialerPackage?.let(::add)
        add(TELECOM)
        context.packageManager.queryIntentActivities(Intent(Intent.ACTION_DIAL), 0)
            .forEach { add(it.activityInfo.packageName) }
    }

    /** The system's call handling, which shows the in-call screen. */
    private const val TELECOM = "com.android.server.telecom"
}
