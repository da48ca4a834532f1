/*
 * Draws the queue screen's header row: a title with the queue's current size, then Save and Clear
 * text buttons. Save does no saving here; it only sets the caller-owned savingState to true, so
 * the caller decides what that flag brings up.
 */
package com.branetia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branetia.app.data.Player

@Composable
fun LazyItemScope.QueueHeader(player: Player, savingState: MutableState<Boolean>) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.padding(horizontal = 16.dp),
    ) {
        // Weight 1 lets the title fill the spare width, which pushes both buttons to the row's
        // right end.
        Text(
            t("播放队列 · ${player.queue.size}", "Queue · ${player.queue.size}"),
            color = T.text,
            style = T.sans(15, FontWeight.SemiBold),
            modifier = Modifier.weight(1f),
        )
        TextButton(onClick = { savingState.value = true }) {
            Text(
                t("保存", "Save"),
                color = T.text2,
                fontSize = 12.sp,
            )
        }
        // Clear acts at once with no confirmation step: the player's queue is emptied first, then
        // Nav.pop leaves this screen.
        TextButton(
            onClick = {
                player.clear()
                Nav.pop()
            },
        ) {
            Text(
                t("清空", "Clear"),
                color = T.error,
                fontSize = 12.sp,
            )
        }
    }
}
