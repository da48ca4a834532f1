/*
 * Adds a home-screen section to a lazy list: a heading with a subtitle, then a horizontally
 * scrolling row with one card per topic facet. Each card collects the ids of the catalog songs
 * tagged with its topic, and tapping it hands them to the player to be shuffled.
 */
package com.branetia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.branetia.app.data.Catalog
import com.branetia.app.data.Facet
import com.branetia.app.data.Player

/** "Topic radio" header followed by a horizontal row of topic cards. */
internal fun LazyListScope.topicRadio(topics: List<Facet>, c: Catalog, p: Player) {
    item {
        Section(t("主题电台", "Topic radio"), t("点一下，随机放这个主题的歌", "Tap to shuffle a topic"))
        // The row sits inside a single outer item, so it scrolls sideways within the vertical list
        // and counts as one entry there.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) { topicItems(topics, c, p) }
    }
}

/** Tap a topic card → shuffle-plays its songs. */
private fun LazyListScope.topicItems(topics: List<Facet>, c: Catalog, p: Player) {
    // Topic names serve as row keys, so they must be unique in the list. The id list is recomputed
    // only when the name or the song list changes; songs A tagged [rock] and B tagged [jazz] give
    // the rock card [A.id].
    items(topics, key = { it.name }) { t ->
        val ids = remember(t.name, c.songs) { c.songs.filter { t.name in it.topics }.map { it.id } }
        // The click is applied before the padding, so the whole card is tappable and only the
        // content is inset.
        Box(
            Modifier.size(132.dp, 76.dp).clip(RoundedCornerShape(14.dp)).background(coverBrush(null))
                .clickable { p.playAll(ids, shuffled = true) }.padding(12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The English label is used only when L.en is set and the facet has a non-empty
            // English name; otherwise the card falls back to name.
            Text(
                if (L.en && t.en.isNotEmpty()) t.en else t.name,
                color = tone(null).ink, style = T.sans(16, FontWeight.Bold),
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            Icon(
                Icons.Outlined.Shuffle, null, tint = tone(null).acc,
                modifier = Modifier.size(16.dp).align(Alignment.BottomEnd),
            )
        }
    }
}
