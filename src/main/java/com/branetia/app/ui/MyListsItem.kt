/*
 * Renders one row of a lazy list for the entry at a given index in items, treating that entry as
 * an id looked up in the app catalog. When the catalog has no match, the title falls back to the
 * raw id and the artist to an empty string. The button's click handler comes from MyListsOnClick
 * and is remembered per store and id.
 */
package com.branetia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.branetia.app.TovApp
import com.branetia.app.data.Song
import com.branetia.app.data.Store

// One row of a saved song list: song title and artist (falling back to the id), plus a text button.
internal class MyListsItem(
    private val items: List<String>,
    private val store: Store,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this throws.
        val s = items[i]
        // Null when the id is absent from the catalog, which drives both fallbacks below.
        val song: Song? = TovApp.catalog.byId[s]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all width the button leaves, so long titles are cut
            // to one line instead of pushing the button off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                val title = song?.title ?: s
                Text(text = title, color = T.text, maxLines = 1, style = T.sans(15))
                val artist = song?.artist ?: ""
                Text(text = artist, color = T.text2, maxLines = 1, style = T.sans(12))
            }
            // Keyed on store and id, so the same handler survives recomposition until either
            // changes, e.g. when the row is reused for another entry.
            val onClick = remember(store, s) { MyListsOnClick(store, s) }
            TextButton(onClick = onClick) {
                ListsButtonContent()
            }
        }
    }
}
