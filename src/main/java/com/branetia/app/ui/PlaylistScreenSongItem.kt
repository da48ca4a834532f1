/*
 * Draws one lazy-list row by looking up the string at that index in the catalog and showing a song
 * row for it.
 */
package com.branetia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.branetia.app.data.Catalog
import com.branetia.app.data.Store

class PlaylistScreenSongItem(val items: List<String>, val catalog: Catalog, val store: Store, val id: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val songId = items[index]
        val song = catalog.byId[songId]
        // Ids the catalog does not hold produce no row at all.
        if (song != null) {
            SongRow(song, playlistSongContent(store, id, index, songId))
        }
    }
}
