/*
 * Passes a row index straight to the player's moveUp call.
 */
package com.branetia.app.ui

import com.branetia.app.data.Player

fun MoveUpItem(player: Player, index: Int) {
    player.moveUp(index)
}
