/*
 * Passes a queue index straight to the player's jump call.
 */
package com.branetia.app.ui

import com.branetia.app.data.Player

fun JumpToItem(player: Player, index: Int) {
    player.jump(index)
}
