package com.branetia.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.unit.dp
import com.branetia.app.data.Player
import com.branetia.app.data.Song

/** Cover cards for the picks; tapping one plays all picks starting at that card. */
internal fun LazyListScope.songItems(picks: List<Song>, p: Player) {
    // indexOf finds the first equal song, so duplicate picks would start at the earlier copy.
    items(picks, key = { it.id }) { s ->
        CoverCard(s, 132.dp) { p.playAll(picks.map { x -> x.id }, picks.indexOf(s)) }
    }
}
