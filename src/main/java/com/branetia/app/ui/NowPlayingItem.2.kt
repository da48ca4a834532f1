package com.branetia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.branetia.app.data.Catalog
import com.branetia.app.data.Player

private class NowPlayingItem(
    private val items: List<String>,
    private val catalog: Catalog,
    private val player: Player,
) {
    @Composable
    operator fun LazyItemScope.invoke(position: Int) {
        // position must index into items; an out-of-range value throws here.
        val songId = items[position]
        // Null for ids missing from the catalog: the title then shows the raw id and the artist an
        // empty line.
        val song = catalog.byId[songId]

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { player.playAt(position) }
                .background(if (position == player.index) T.primarySoft else T.bg)
                .padding(start = 16.dp, top = 6.dp, end = 0.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text the width left after both buttons, so long titles ellipsize
            // rather than push the buttons out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = song?.title ?: songId,
                    color = if (position == player.index) T.primary else T.text,
                    style = T.sans(15, if (position == player.index) FontWeight.SemiBold else FontWeight.Normal),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = song?.artist ?: "",
                    color = T.text2,
                    style = T.sans(12),
                    maxLines = 1,
                )
            }
            IconButton(
                onClick = { player.moveUp(position) },
                enabled = position > 0,
            ) { MoveUpGlyph(position) }
            IconButton(
                onClick = { player.remove(position) },
            ) { RemoveGlyph() }
        }
    }
}
