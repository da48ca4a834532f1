/*
 * Draws the shuffle icon, tinted primary while the player's shuffle flag is on and muted text3
 * when it is off.
 */
package com.branetia.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.branetia.app.data.Player

@Composable
fun ShuffleIcon(player: Player) {
    Icon(
        Icons.Outlined.Shuffle,
        contentDescription = t("随机", "Shuffle"),
        tint = if (player.shuffle) T.primary else T.text3,
    )
}
