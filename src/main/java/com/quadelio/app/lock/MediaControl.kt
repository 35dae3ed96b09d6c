package com.quadelio.app.lock

import android.content.ComponentName
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.NotificationManagerCompat
import com.quadelio.app.core.StateStore

/** What is playing right now, if anything. */
data class NowPlaying(
    val title: String? = null,
    val artist: String? = null,
    val isPlaying: Boolean = false,
    val available: Boolean = false,
)

/**
 * Whether the app's notification listener has been granted notification access — which is what
 * lets it see, and hand commands to, whatever app is playing.
 */
fun hasMediaAccess(context: Context): Boolean =
    context.packageName in NotificationManagerCompat.getEnabledListenerPackages(context)

/**
 * Watches the system's active playback and returns a live [NowPlaying] plus a link that can
 * drive it.
 *
 * When access hasn't been granted, or the sessions can't be read, the state carries no title or
 * artist and no controller is attached.
 */
@Composable
fun rememberMediaLink(): MediaLink {
    val context = LocalContext.current
    val link = remember { MediaLink(context) }

    DisposableEffect(Unit) {
        if (!hasMediaAccess(context)) {
            link.state = NowPlaying(available = true)
            return@DisposableEffect onDispose {}
        }

        val manager = context.getSystemService(MediaSessionManager::class.java)
        val component = ComponentName(context, QuadelioNotificationListener::class.java)
        val preferred = StateStore(context).musicPackage
        var watched: MediaController? = null

        val callback = object : MediaController.Callback() {
            override fun onPlaybackStateChanged(state: PlaybackState?) = refresh()
            override fun onMetadataChanged(metadata: MediaMetadata?) = refresh()
            override fun onSessionDestroyed() = refresh()
            fun refresh() {
                // Reads the current value of watched at callback time, so after a re-attach it
                // describes the newly chosen controller.
                link.state = describe(watched)
            }
        }

        fun attach(controllers: List<MediaController>) {
            // Detach from the previous session first so the one callback is never registered on
            // two controllers at once.
            watched?.unregisterCallback(callback)
            // Prefer whatever is actually playing, then the stored music app, then anything at all.
            val chosen = controllers.firstOrNull { it.isActive() }
                ?: controllers.firstOrNull { it.packageName == preferred }
                ?: controllers.firstOrNull()
            watched = chosen
            link.controller = chosen
            chosen?.registerCallback(callback)
            link.state = describe(chosen)
        }

        // The system can pass a null list here, which is treated as no sessions; attach then
        // clears the controller and the state.
        val sessionListener = MediaSessionManager.OnActiveSessionsChangedListener { list ->
            attach(list ?: emptyList())
        }

        // Without notification access these calls can throw, so the initial read and the
        // subscription share one guard.
        runCatching {
            attach(manager.getActiveSessions(component))
            manager.addOnActiveSessionsChangedListener(sessionListener, component)
        }.onFailure {
            // Degrade rather than crash when the sessions can't be read.
            link.state = NowPlaying(available = true)
        }

        onDispose {
            // Teardown must not crash even if registration never succeeded.
            runCatching { manager.removeOnActiveSessionsChangedListener(sessionListener) }
            runCatching { watched?.unregisterCallback(callback) }
            // With no controller, transport falls back to media key events.
            link.controller = null
        }
    }
    return link
}

private fun MediaController.isActive(): Boolean =
    playbackState?.state.let {
        it == PlaybackState.STATE_PLAYING || it == PlaybackState.STATE_BUFFERING
    }

private fun describe(controller: MediaController?): NowPlaying {
    if (controller == null) return NowPlaying()
    val metadata = controller.metadata
    return NowPlaying(
        title = metadata?.getText(MediaMetadata.METADATA_KEY_TITLE)?.toString(),
        artist = metadata?.getText(MediaMetadata.METADATA_KEY_ARTIST)?.toString()
            ?: metadata?.getText(MediaMetadata.METADATA_KEY_ALBUM)?.toString(),
        isPlaying = controller.isActive(),
        available = true,
    )
}

/** A one-line description of what is playing. */
fun NowPlaying.nowPlayingLine(): String = when {
    !available -> "Nothing playing"
    // The title check comes before the artist check, so an artist alone never shows.
    title.isNullOrBlank() -> if (isPlaying) "Playing" else "Paused"
    artist.isNullOrBlank() -> title
    else -> "$title — $artist"
}
