package com.branetia.app.playback

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Robolectric's ShadowAudioTrack reports every written frame as played at once, so ExoPlayer's
 * audio clock runs ahead of time (3 s of audio "play" in a few ms). This shadow lets the playback
 * head advance with Robolectric's fake clock (SystemClock.uptimeMillis) while playing.
 * Use with @Config(shadows = [RealtimeAudioTrackShadow::class],
 *                instrumentedPackages = ["androidx.media3.common.util"])
 * (the latter makes media3's Clock.DEFAULT.nanoTime(), i.e. System.nanoTime(), read the fake clock;
 * without it ExoPlayer's AudioTrackPositionTracker extrapolates with real time).
 */
@Implements(AudioTrack::class)
class RealtimeAudioTrackShadow : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var played = 0L        // frames played before the current play period
    private var startMs = -1L      // fake-clock start of the current play period, -1 when not playing

    private fun headFrames(): Long {
        val written = super.getPlaybackHeadPosition().toLong()   // frames written so far
        val running = if (startMs >= 0) (SystemClock.uptimeMillis() - startMs) * track.sampleRate / 1000 else 0
        return minOf(written, played + running)
    }

    @Implementation override fun play() {
        super.play()
        if (startMs < 0) startMs = SystemClock.uptimeMillis()
    }

    @Implementation protected fun pause() {
        played = headFrames(); startMs = -1
        Shadow.directlyOn<Any, AudioTrack>(track, AudioTrack::class.java, "pause")
    }

    @Implementation override fun flush() {
        super.flush()
        played = 0
        if (startMs >= 0) startMs = SystemClock.uptimeMillis()
    }

    @Implementation override fun getPlaybackHeadPosition(): Int = headFrames().toInt()
}
