package com.quadelio.app.lock

import android.content.Context
import android.media.AudioManager
import android.media.session.MediaController
import android.view.KeyEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Drives playback. It talks to the watched app's media session, and falls back to dispatching
 * media key events when there is no session to talk to.
 */
class MediaLink internal constructor(private val context: Context) {

    var state: NowPlaying by mutableStateOf(NowPlaying())
        /**
         * Only the session watcher writes this; the UI reads it as Compose state.
         */
        internal set

    /** Kept by the watcher so transport can go straight to it. */
    internal var controller: MediaController? = null

    fun playPause() {
        val c = controller
        if (c != null) {
            // The choice between pause and play follows the last reported state, which can lag a
            // very recent change.
            if (state.isPlaying) c.transportControls.pause() else c.transportControls.play()
        } else {
            key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        }
    }

    fun next() {
        // transportControls is non-null, so the key event is sent only when there is no
        // controller.
        controller?.transportControls?.skipToNext() ?: key(KeyEvent.KEYCODE_MEDIA_NEXT)
    }

    fun previous() {
        controller?.transportControls?.skipToPrevious() ?: key(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
    }

    private fun key(code: Int) {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A down event followed by an up event makes one complete press; receivers may ignore an
        // unpaired down.
        audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }
}
