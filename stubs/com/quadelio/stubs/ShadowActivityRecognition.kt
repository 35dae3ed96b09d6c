// Stands in for the Google Play services app's activity-recognition service, under Robolectric (shadow of ActivityRecognition).
package com.quadelio.stubs

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Transition requests are kept in [PlayServicesStandIn]; a test fires them with
 * PlayServicesStandIn.deliverActivityTransition.
 */
@Implements(ActivityRecognition::class)
class ShadowActivityRecognition {
    companion object {
        @JvmStatic
        @Implementation
        fun getClient(context: Context): ActivityRecognitionClient {
            val type = ActivityRecognitionClient::class.java
            // Only the two transition-update methods are answered; every other
            // ActivityRecognitionClient method, which the real client serves, throws
            // UnsupportedOperationException here.
            return PlayServicesStandIn.proxyOf(type) { name, args ->
                when (name) {
                    "requestActivityTransitionUpdates" ->
                        // The app needs the runtime permission (Android 10 and later) to register.
                        if (!PlayServicesStandIn.granted(Manifest.permission.ACTIVITY_RECOGNITION)) {
                            Tasks.forException<Void>(SecurityException("ACTIVITY_RECOGNITION permission not granted"))
                        } else {
                            PlayServicesStandIn.addTransitions(
                                args[0] as ActivityTransitionRequest,
                                args[1] as PendingIntent,
                            )
                            Tasks.forResult<Void>(null)
                        }
                    "removeActivityTransitionUpdates" -> {
                        PlayServicesStandIn.removeTransitions(args[0] as PendingIntent)
                        Tasks.forResult<Void>(null)
                    }
                    else -> PlayServicesStandIn.unsupported(type, name)
                }
            }
        }
    }
}
