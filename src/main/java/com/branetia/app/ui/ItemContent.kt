/*
 * Draws one lazy-list row for the Playlist at a given index: a 56 dp Mosaic of the playlist's name
 * and songs, the name, a subtitle, then an indented divider. The class holds the whole item list,
 * and each call gets an item scope and an index and looks up that element. The click handler is
 * remembered per playlist, so recompositions with the same playlist reuse it.
 */
package com.branetia.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.branetia.app.data.Playlist

class ItemContent(private val items: List<Any?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the element is not a Playlist, and index must lie within items.
        val p = items[index] as Playlist
        Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = remember(p) { PlaylistClickAction(p) })
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Mosaic(p.name, p.songs, 56.dp)
                // weight(1f) gives the text column all row width left after the mosaic.
                Column(
                    modifier = Modifier.weight(1f).padding(start = 14.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = p.name,
                        color = T.text,
                        style = T.sans(16, FontWeight.Medium)
                    )
                    // Each t call gets the Chinese text first and the English text second. For
                    // example, 12 songs with published set gives "12 songs · Public" in English. A
                    // null published adds nothing.
                    val sub = t(p.songs.size.toString() + " 首", p.songs.size.toString() + " songs") +
                        if (p.published != null) t(" · 已公开", " · Public") else ""
                    Text(text = sub, color = T.text2, style = T.sans(13))
                }
            }
        // The 16 dp start inset matches the row's horizontal padding.
        HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                color = T.divider
            )
    }
}
