/*
 * Shows community playlists as a scrolling row of fixed-width tiles, each with a mosaic, the name,
 * and the author with the song count. The header opens the playlists tab, and a tile opens that
 * playlist by its code.
 */
package com.branetia.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun PlaylistSection(lists: MutableState<List<PublicList>>) {
    Section(t("大家的歌单", "Community playlists")) { Nav.goTab(Tab.Lists) }
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        // The row reads the state's current value, so setting a new list redraws it. Each code is
        // used as the item key and must be unique within the list.
        items(lists.value, key = { it.code }) { l ->
            Column(modifier = Modifier.width(140.dp).clickable { Nav.push(Route.Shared(l.code)) }) {
                Mosaic(l.name, l.songs, 140.dp)
                Text(l.name, color = T.text, style = T.sans(14, FontWeight.SemiBold),
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 8.dp))
                // The Chinese text adds a count word after the number; the English text shows only
                // the bare count, such as "author · 12".
                Text(t("${l.author} · ${l.songs.size} 首",
                       "${l.author} · ${l.songs.size}"),
                    color = T.text2, style = T.sans(12), maxLines = 1)
            }
        }
    }
}
