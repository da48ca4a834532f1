/*
 * Draws a rounded card at the top of a lazy list that shows how many songs the catalog holds.
 * Tapping it pushes a Songs route carrying every song id in catalog order.
 */
package com.branetia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.branetia.app.data.Catalog

/** “全部 N 首诗歌 / 中文、英文都在这里，找不到可以提交给我们” — the shortcut to the full song list. */
class SongsHeader(private val catalog : Catalog) {

    /**
     * Content extends LazyItemScope, so it can only be called from inside a lazy list item; its
     * body never uses that scope.
     */
    @Composable
    @Suppress("UNUSED_PARAMETER")
    fun LazyItemScope.Content() {
        // Modifier order matters: padding(20) before clip leaves a margin outside the rounded
        // surface, and clickable before padding(18) makes the inner padding tappable too.
        Box(
            Modifier.fillMaxWidth().padding(20.dp).clip(RoundedCornerShape(16.dp))
                .background(T.surface)
                .clickable { Nav.push(Route.Songs(t("全部诗歌", "All songs"), catalog.songs.map { it.id }, "https://app.example/songs")) }
                .padding(18.dp),
        ) {
            Column {
                // The count is read from catalog.songs.size at each composition, so 350 songs
                // shows "All 350 songs".
                Text(t("全部 ${catalog.songs.size} 首诗歌", "All ${catalog.songs.size} songs"), color = T.text, style = T.serif(19))
                Text(
                    t("中文、英文都在这里，找不到可以提交给我们", "Chinese and English — can’t find one? Submit it"),
                    color = T.text2, style = T.sans(13), modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }
}
