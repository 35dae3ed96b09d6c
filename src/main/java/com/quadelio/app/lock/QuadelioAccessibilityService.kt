package com.quadelio.app.lock

import android.accessibilityservice.AccessibilityService
import android.os.Build
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityWindowInfo
import com.quadelio.app.core.EventLog
import com.quadelio.app.core.LockState
import com.quadelio.app.core.StateStore

/**
 * The enforcement layer. When the lockdown state is DRIVING, this watches foreground
 * windows and pulls the lock screen in front of any app that is not on the allowlist.
 * Otherwise it is inert.
 */
class QuadelioAccessibilityService : AccessibilityService() {

    private val store by lazy { StateStore(this) }
    private var lastBlockedPackage: String? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        EventLog.record(this, EventLog.Kind.MONITOR, "enforcement layer connected")
        // If a drive was already active when access was (re)granted, take over immediately.
        if (store.state == LockState.DRIVING) LockdownController.raiseLockScreen(this, true)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Outside DRIVING nothing runs, not even shade dismissal.
        if (store.state != LockState.DRIVING) return
        val e = event ?: return
        // Android 12+: collapse the notification shade if it is open.
        if (dismissShadeIfOpen(e)) return

        when (e.eventType) {
            // An app's window came to the foreground (or was re-shown).
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ->
                enforce(e.packageName?.toString(), e.className?.toString())
            // The window set changed; check the current app windows.
            AccessibilityEvent.TYPE_WINDOWS_CHANGED -> enforceFromWindows()
        }
    }

    /**
     * Returns true if the shade was open and has been dismissed. Two signals: either
     * the event itself came from systemui, or a focused system window is present.
     */
    private fun dismissShadeIfOpen(e: AccessibilityEvent): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        val fromSystemUi = e.packageName?.toString() == SYSTEM_UI
        val systemWindowFocused = runCatching {
            // If reading windows throws, it counts as no focused system window.
            windows.any { it.type == AccessibilityWindowInfo.TYPE_SYSTEM && it.isFocused }
        }.getOrDefault(false)
        if (!fromSystemUi && !systemWindowFocused) return false
        // Fall back to BACK if the dismiss action isn't handled.
        if (!performGlobalAction(GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE)) {
            performGlobalAction(GLOBAL_ACTION_BACK)
        }
        // The flag is never reset, so only the first dismissal per service instance is logged.
        if (!shadeDismissLogged) {
            shadeDismissLogged = true
            EventLog.record(this, EventLog.Kind.BLOCKED, "notification shade closed")
        }
        return true
    }

    private var shadeDismissLogged = false

    /**
     * Look at all current app windows and enforce on the first one whose package is
     * not allowed.
     */
    private fun enforceFromWindows() {
        // Window list unavailable: nothing to check for this event.
        val wins = runCatching { windows }.getOrNull() ?: return
        for (w in wins) {
            if (w.type != AccessibilityWindowInfo.TYPE_APPLICATION) continue
            val root = runCatching { w.root }.getOrNull() ?: continue
            val pkg = root.packageName?.toString()
            // Only the package name is needed, so the node is released right after reading it.
            root.recycle()
            if (pkg != null && !Allowlist.isAllowed(this, pkg, null)) {
                enforce(pkg, null)
                // One raise covers the screen, so later windows need no check.
                break
            }
        }
    }

    private fun enforce(packageName: String?, className: String?) {
        if (Allowlist.isAllowed(this, packageName, className)) {
            // Allowed surface, reset the block-dedupe marker so a later re-block re-logs.
            lastBlockedPackage = null
            return
        }
        // Repeated events for the same blocked package log once, but the lock screen is still
        // raised every time.
        if (packageName != lastBlockedPackage) {
            lastBlockedPackage = packageName
            EventLog.record(this, EventLog.Kind.BLOCKED, packageName ?: "unknown")
        }
        LockdownController.raiseLockScreen(this)
    }

    private companion object {
        const val SYSTEM_UI = "com.android.systemui"
    }

    override fun onInterrupt() {}
}
