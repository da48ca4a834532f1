/*
 * Ends a DisposableEffect: it releases the shared player, then nulls the state so readers find
 * null, not a released instance.
 */
package com.branetia.app.ui

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// 释放播放器并清空状态
class PlayerDisposer(private val player: MutableState<MediaPlayer?>) :
    DisposableEffectResult {
    override fun dispose() {
        player.value?.release()
        player.value = null
    }
}
