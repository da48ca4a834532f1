/*
 * Runs the app's single ExoPlayer inside a media session service, so playback outlives any
 * activity. onCreate builds the player and the session, onGetSession gives that same session to
 * every controller, and onDestroy releases both.
 */
package com.branetia.app

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/** The media session service that Player's MediaController connects to; it owns the ExoPlayer. */
class PlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val attrs = AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build()
        // The true flag lets the player manage audio focus. The noisy setting pauses playback when
        // output becomes noisy, such as when headphones are unplugged.
        val player = ExoPlayer.Builder(this).setAudioAttributes(attrs, true).setHandleAudioBecomingNoisy(true).build()
        session = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        session?.run { player.release(); release() }
        session = null
        super.onDestroy()
    }
}
