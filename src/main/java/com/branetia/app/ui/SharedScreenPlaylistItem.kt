/*
 * Draws the top of a shared playlist: an author line that opens the author's profile, a button
 * that saves a local copy and opens it, and a play-all bar for its songs.
 */
package com.branetia.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.branetia.app.TovApp

internal class SharedScreenPlaylistItem(val pl: PublicList) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Text(
            t(pl.author + " 的歌单", "By " + pl.author),
            Modifier
                .padding(16.dp)
                .clickable(pl.authorCode != null, onClick = remember<() -> Unit>(pl) {
                    {
                        // The line is clickable only with an author code, and the code is read
                        // once so the null check holds.
                        val authorCode = pl.authorCode
                        if (authorCode != null) {
                            Nav.push(Route.Profile(authorCode))
                        }
                    }
                }),
            T.primary,
            style = T.sans(14)
        )
        // Each handler is remembered per list, so it is rebuilt only when the list changes.
        SecondaryButton(t("另存为我的歌单", "Save a copy"), Modifier.padding(horizontal = 16.dp), onClick = remember<() -> Unit>(pl) {
            {
                // The copy keeps the list's code and plan, and the new id is then opened.
                val created = TovApp.store.create(pl.name, pl.songs, pl.code, pl.plan)
                TovApp.account.toast = t("已存进我的歌单", "Saved to your playlists")
                Nav.push(Route.Playlist(created.id))
            }
        })
        PlayAllBar(pl.songs)
    }
}
