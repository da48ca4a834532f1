/*
 * Shows the player's repeat mode as an icon, a localized label and a tint.
 */
package com.branetia.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material.icons.outlined.RepeatOne
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.branetia.app.data.Player

@Composable
fun RepeatIcon(player: Player) {
    // Only "one" picks the RepeatOne icon, only "all" and "one" get their own labels, and only
    // "off" gets the muted text3 tint; every other value is tinted primary.
    Icon(
        if (player.repeat == "one") Icons.Outlined.RepeatOne else Icons.Outlined.Repeat,
        contentDescription = t(
            when (player.repeat) {
                "all" -> "循环全部"
                "one" -> "单曲循环"
                else -> "不循环"
            },
            when (player.repeat) {
                "all" -> "Repeat all"
                "one" -> "Repeat one"
                else -> "Repeat off"
            },
        ),
        tint = if (player.repeat == "off") T.text3 else T.primary,
    )
}
