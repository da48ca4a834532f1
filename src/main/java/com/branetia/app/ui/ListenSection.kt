/*
 * Shows the daily picks as a sideways row of cover cards under a header. Tapping a card passes the
 * whole list to the player.
 */
package com.branetia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.branetia.app.data.Player
import com.branetia.app.data.Song

@Composable
internal fun ListenSection(picks: List<Song>, player: Player) {
    Section(t("推荐听听", "Listen"), t("每天换一批", "A new set every day"))
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        // Sends every pick's id and the tapped song's position, so playback starts there; tapping
        // the third card sends index 2.
        items(picks, key = { it.id }) { song -> CoverCard(song, 132.dp) { player.playAll(picks.map { it.id }, picks.indexOf(song)) } }
    }
}
