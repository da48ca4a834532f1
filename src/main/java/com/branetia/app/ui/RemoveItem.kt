/*
 * Passes a row index straight to the player's remove call.
 */
package com.branetia.app.ui

import com.branetia.app.data.Player

fun RemoveItem(player: Player, index: Int) {
    player.remove(index)
}
