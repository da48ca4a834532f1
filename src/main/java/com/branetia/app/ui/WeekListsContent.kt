package com.branetia.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import com.branetia.app.TovApp

/**
 * Header of the week's public lists: the five songs picked most often across
 * all lists, shown with their pick count, followed by the playlists title.
 * Nothing is shown when none of the picked songs is in the catalog.
 */
internal fun LazyListScope.weekListsContent(list: List<PublicList>) {
    item {
        // Ties keep first-seen order. Ids missing from the catalog are dropped after take(5), so
        // fewer than five may show. Example: [a,b],[a] gives a=2, b=1.
        val top = list.flatMap { it.songs }
            .groupingBy { it }
            .eachCount()
            .entries
            .sortedByDescending { it.value }
            .take(5)
            .mapNotNull { (id, n) -> TovApp.catalog.byId[id]?.let { it to n } }
        // Both titles hide together, so an empty ranking shows no orphan headers.
        if (top.isNotEmpty()) {
            SectionTitle(t("\u8fd9\u5468\u88ab\u9009\u6700\u591a", "Most picked this week"))
            for ((song, n) in top) {
                SongRow(song) {
                    Text(t("$n \u6b21", "\u00d7$n"), color = T.text2, style = T.sans(13))
                }
            }
            SectionTitle(t("\u6b4c\u5355", "Playlists"))
        }
    }
}
