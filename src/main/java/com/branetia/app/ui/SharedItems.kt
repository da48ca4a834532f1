package com.branetia.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.branetia.app.data.Song

/** Shared songs, one row per song. */
internal fun LazyListScope.sharedItems(items: List<Song>) {
    // Without a key, rows are tracked by position, so reordering rebinds state.
    items(items) { song ->
        SongRow(song)
    }
}
