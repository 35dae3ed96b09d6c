package com.quadelio.app.lock

import android.service.notification.NotificationListenerService

/** Inert notification listener. */
class QuadelioNotificationListener : NotificationListenerService()
