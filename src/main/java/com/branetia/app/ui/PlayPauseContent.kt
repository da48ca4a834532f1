/*
 * Chooses a playback button's center content from the player's buffering and playing flags.
 */
package com.branetia.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.branetia.app.data.Player

/** Shows a progress spinner while buffering, otherwise a play or pause icon. */
@Composable
fun PlayPauseContent(player: Player) {
    // Buffering is checked first, so a track that is playing but still buffering shows the spinner
    // rather than Pause.
    if (player.buffering) {
        // Drawn in the surface color at 28 dp, smaller than the icon's 36 dp.
        CircularProgressIndicator(
            color = T.surface,
            strokeWidth = 2.dp,
            modifier = Modifier.size(28.dp),
        )
    } else {
        // Icon and spoken label both follow playing: Pause while playing, otherwise Play.
        Icon(
            if (player.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = t(
                if (player.playing) "暂停" else "播放",
                if (player.playing) "Pause" else "Play",
            ),
            modifier = Modifier.size(36.dp),
        )
    }
}
