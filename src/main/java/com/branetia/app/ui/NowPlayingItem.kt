/*
 * Renders the now-playing area of a lazy list: a header item with cover, title, progress slider,
 * transport buttons, feedback actions and a source link, plus a class that draws one queue row per
 * position. Both read playback state from the shared Player (position, duration, index) and send
 * user actions back to it. The header keeps a local scrub fraction so that dragging the slider
 * does not seek until the drag ends. Feedback buttons read their highlighted state from the
 * app-wide Store, keyed by the song id.
 */
package com.branetia.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.PlaylistAdd
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.branetia.app.TovApp
import com.branetia.app.data.Catalog
import com.branetia.app.data.Player
import com.branetia.app.data.Song
import com.branetia.app.data.Store

/** 首项:封面 / 标题 / 进度 / 控制 / 反馈。 */
@Composable
fun LazyItemScope.NowPlayingItem(song: Song?, id: String, player: Player, ctx: Context) {
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // When song is null the id stands in for the title and the artist is empty, so an
        // uncatalogued id still renders.
        SongCover(
            song?.title ?: id, song?.artist ?: "", song?.theology,
            280.dp, 20.dp,
        )
        Text(
            song?.title ?: id,
            modifier = Modifier.padding(top = 16.dp).clickable { Nav.push(Route.Song(id)) },
            color = T.text, style = T.serif(24),
        )
        Text(song?.artist ?: "", color = T.text2, style = T.sans(15))

        // Holds the dragged fraction while the user scrubs; null means follow the player. Keyed on
        // id, so switching songs drops a pending drag.
        val scrubbing = remember(id) { mutableStateOf<Float?>(null) }
        // Clamping to at least 1 keeps the division and the seek product from dividing by zero or
        // multiplying by zero when duration is still unknown.
        val dur = player.duration.coerceAtLeast(1L)
        // Example: position 30000 with duration 120000 gives 0.25; a non-null scrub value
        // overrides it, and a non-positive duration pins the slider at 0.
        val frac = scrubbing.value ?: if (player.duration > 0) (player.position.toFloat() / dur).coerceIn(0f, 1f) else 0f
        Slider(
            value = frac,
            onValueChange = { scrubbing.value = it },
            onValueChangeFinished = { scrubbing.value?.let { player.seek((it * dur).toLong()) }; scrubbing.value = null },
            modifier = Modifier.padding(top = 12.dp),
            colors = SliderDefaults.colors(thumbColor = T.primary, activeTrackColor = T.primary),
        )
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // While dragging, the left label shows the time under the thumb rather than the live
            // position, so it moves with the finger.
            Text(fmt(if (scrubbing.value != null) (scrubbing.value!! * dur).toLong() else player.position),
                color = T.text2, style = T.sans(12), modifier = Modifier.weight(1f))
            // A non-positive duration is shown as a placeholder instead of 00:00.
            Text(if (player.duration > 0) fmt(player.duration) else "--:--",
                color = T.text2, style = T.sans(12))
        }

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            IconButton(onClick = player::toggleShuffle) { ShuffleIcon(player) }
            IconButton(onClick = player::prev) { Icon(Icons.Filled.SkipPrevious, "Prev", tint = T.text, modifier = Modifier.size(30.dp)) }
            FilledIconButton(
                onClick = player::toggle,
                modifier = Modifier.size(64.dp),
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = T.primary, contentColor = T.surface),
            ) { PlayPauseContent(player) }
            IconButton(onClick = player::next) { Icon(Icons.Filled.SkipNext, "Next", tint = T.text, modifier = Modifier.size(30.dp)) }
            IconButton(onClick = player::cycleRepeat) { RepeatIcon(player) }
        }

        // —— 反馈:标记与收藏存于 store ——
        val store: Store = TovApp.store
        // Not keyed on id, unlike scrubbing, so an open playlist picker stays open across song
        // changes.
        val pickTo = remember { mutableStateOf(false) }
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            // Skip and play-more go through player.mark, which takes no id, while their
            // highlighted state is read from the store for this id.
            Feedback(
                Icons.Outlined.Block, t("不再听", "Don’t play"),
                store.isSkipped(id),
                { player.mark(Store.SKIP) },
            )
            Feedback(
                Icons.Outlined.ThumbUp, t("多听", "Play more"),
                store.isMore(id),
                { player.mark(Store.MORE) },
            )
            // Favorite bypasses the player: store.toggle returns the new on/off state, which picks
            // both the toast text and, on recomposition, the filled or outline icon.
            Feedback(
                if (store.isSaved(id)) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                t("收藏", "Save"),
                store.isSaved(id),
                { val on = store.toggle(Store.FAVORITE, id); player.toast = if (on) t("已收藏", "Saved") else t("已取消收藏", "Removed from saved") },
            )
            // Passed false every time, so this button never shows as selected; it only opens the
            // picker.
            Feedback(
                Icons.AutoMirrored.Outlined.PlaylistAdd, t("选入歌单", "Add to playlist"),
                false,
                { pickTo.value = true },
            )
        }
        // The picker's callback resets pickTo, which is what closes it.
        if (pickTo.value) PickPlaylist(id) { pickTo.value = false }

        Text(
            t("音源：爱赞美", "Audio: Zanmei"),
            modifier = Modifier.padding(top = 8.dp).clickable { openUrl(ctx, Player.sourcePage(id)) },
            color = T.text2, style = T.sans(12),
        )
    }
}

/** A queue row: tap to jump, move up, remove. */
class NowPlayingItem(
    private val items: List<String>,
    private val catalog: Catalog,
    private val player: Player,
) {
    /**
     * Draws the row at position in items; items[position] throws if position is outside the list.
     * The current row is the one whose position equals player.index, which styles the background,
     * title color and weight.
     */
    @Composable
    operator fun LazyItemScope.invoke(position: Int) {
        val songId = items[position]
        // A catalog miss leaves song null, and the row falls back to showing the raw id.
        val song = catalog.byId[songId]

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { JumpToItem(player, position) }
                .background(if (position == player.index) T.primarySoft else T.bg)
                .padding(start = 16.dp, top = 6.dp, end = 0.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = song?.title ?: songId,
                    color = if (position == player.index) T.primary else T.text,
                    style = T.sans(15, if (position == player.index) FontWeight.SemiBold else FontWeight.Normal),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = song?.artist ?: "",
                    color = T.text2,
                    style = T.sans(12),
                    maxLines = 1,
                )
            }
            // Disabled on the first row, since there is no row above it to swap with.
            IconButton(
                onClick = { MoveUpItem(player, position) },
                enabled = position > 0,
            ) { MoveUpIcon(position) }
            IconButton(
                onClick = { RemoveItem(player, position) },
            ) { RemoveGlyph() }
        }
    }
}

/**
 * Close icon for the remove button, tinted with the secondary text color and labelled for
 * accessibility.
 */
@Composable
private fun RemoveGlyph() {
    Icon(Icons.Outlined.Close, contentDescription = t("移出队列", "Remove"), tint = T.text2)
}
