/*
 * Compose screens and controls that read and drive the shared player in TovApp.player, look songs
 * up in TovApp.catalog.byId and fall back to the raw id when a song is missing. MiniPlayer shows a
 * compact bar for the current song, and tapping it pushes the now-playing route. The two
 * now-playing screens show the current song, the transport and mode controls and the queue, and
 * can save the queue as a playlist through TovApp.store via a name dialog. SongPlayButtons,
 * PlayAllBar and RowPlay start or toggle playback from song pages and lists, and each draws
 * nothing when no song is playable. Feedback is the shared icon-and-label toggle used for the
 * repeat, shuffle and save buttons.
 */
package com.branetia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.branetia.app.TovApp
import com.branetia.app.data.Store

/**
 * Converts milliseconds to whole seconds, dropping any fraction, then prints minutes and
 * zero-padded seconds; 125400 ms gives s = 125 and so "2:05". Minutes are never folded into hours,
 * so 3725000 ms gives "62:05".
 */
fun fmt(ms: Long): String { val s = ms / 1000; return "%d:%02d".format(s / 60, s % 60) }

// ── 迷你播放器 ──
@Composable
fun MiniPlayer() {
    // Returns before drawing anything when no song is current, so the bar is absent whenever the
    // player has nothing current.
    val current = TovApp.player.current ?: return
    val song = TovApp.catalog.byId[current]
    // When the catalog has no entry for the id, the id itself becomes the title and the artist
    // line is left blank.
    val title = song?.title ?: current
    val artist = song?.artist
    val p = TovApp.player

    // The thin progress bar is drawn only when the duration is positive, which keeps the division
    // from running on zero; the fraction is clamped to 0..1, so 30000 of 120000 gives 0.25.
    Column(Modifier.fillMaxWidth().background(T.surface)) {
        // 迷你进度条（贴在迷你卡片顶部）
        if (p.duration > 0) LinearProgressIndicator(
            progress = { (p.position.toFloat() / p.duration).coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth().height(2.dp),
            color = T.primary, trackColor = T.divider
        )
        // The row pushes the now-playing route on tap, and the play and next buttons inside it
        // handle their own taps.
        Row(
            Modifier.fillMaxWidth().clickable { Nav.push(Route.NowPlaying) }.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SongCover(title, artist ?: "", song?.theology, 44.dp)
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                Text(title, color = T.text, style = T.sans(15, FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(artist ?: "", color = T.text2, style = T.sans(12), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The icon and its description both follow p.playing, so the button shows Pause while
            // playing and Play otherwise.
            IconButton(onClick = { p.toggle() }) {
                Icon(if (p.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    if (p.playing) t("暂停", "Pause") else t("播放", "Play"), tint = T.text)
            }
            IconButton(onClick = { p.next() }) { Icon(Icons.Filled.SkipNext, t("下一首", "Next"), tint = T.text) }
        }
        HorizontalDivider(color = T.divider)
    }
}

// ── 正在播放页 ──
@Composable
fun NowPlayingScreen() {
    val p = TovApp.player
    val cat = TovApp.catalog
    val cx = LocalContext.current
    // QueueHeader's Save sets this; the name dialog below saves the queue as a playlist.
    val saving = remember { mutableStateOf(false) }
    // cur is read once per composition; when it is null, only the empty-queue message is shown and
    // the list is skipped.
    val cur = p.current
    Column(Modifier.fillMaxSize()) {
        TopBar(t("正在播放", "Now playing"))
        if (cur == null) {
            Empty(t("队列是空的。在歌曲页点「播放」开始。", "The queue is empty. Tap Play on a song."))
        } else {
            val queue = p.queue
            // remember compares its key with equals, so the row builder is rebuilt only when the
            // queue differs from the one it was built with.
            val rows = remember(queue) { NowPlayingItem(queue, cat, p) }
            LazyColumn(Modifier.fillMaxSize()) {
                // The first list item shows the current song; the catalog lookup may be null when
                // the id has no entry.
                item { NowPlayingItem(cat.byId[cur], cur, p, cx) }
                item { QueueHeader(p, saving) }
                // Keys join position and id, so a song queued twice still gets distinct keys such
                // as "0-a" and "2-a"; removing one entry shifts the keys of every later row.
                items(queue.size, key = { i -> "$i-${queue[i]}" }) { i -> with(rows) { invoke(i) } }
            }
        }
    }
    // The dialog sits outside the column; confirming creates a playlist from the queue as it is at
    // that moment, shows a toast and pushes the new playlist's route.
    if (saving.value) {
        NameDialog(t("存为歌单", "Save as playlist"), t("播放队列", "Queue"),
            onDismiss = { saving.value = false },
            onConfirm = { n -> val pl = TovApp.store.create(n, p.queue)
                TovApp.account.setToast(t("已存进我的歌单", "Saved to your playlists")); Nav.push(Route.Playlist(pl.id)) })
    }
}

// An earlier, simpler version of the page; NowPlayingScreen above is the one routed to.
@Composable
fun NowPlayingScreenBasic() {
    val p = TovApp.player
    val cat = TovApp.catalog
    val cx = LocalContext.current
    // Delegated form of the same save flag; the Add feedback button below sets it.
    var saveFrom by remember { mutableStateOf(false) }
    val cur = p.current
    Column(Modifier.fillMaxSize()) {
        TopBar(t("正在播放", "Now playing"))
        if (cur == null) {
            Empty(t("队列是空的。在歌曲页点「播放」开始。", "The queue is empty. Tap Play on a song."))
        } else {
            val song = cat.byId[cur]
            LazyColumn(Modifier.fillMaxSize()) {
                item {
                    // 大封面 / 信息
                    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        // A missing song still gets a 200 dp cover, built from the id and an empty
                        // artist.
                        SongCover(song?.title ?: cur, song?.artist ?: "", song?.theology, 200.dp)
                        Spacer(Modifier.height(18.dp))
                        Text(song?.title ?: cur, color = T.text, style = T.sans(20, FontWeight.SemiBold),
                            maxLines = 2, overflow = TextOverflow.Ellipsis)
                        song?.artist?.takeIf { it.isNotBlank() }?.let {
                            Text(it, color = T.text2, style = T.sans(14), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // The notice also appears when the song is absent from the catalog, since
                        // a null song makes the comparison with true fail.
                        if (song?.audio != true) {
                            Spacer(Modifier.height(6.dp))
                            Text(t("暂无可播放音源", "No playable audio yet"), color = T.text2, style = T.sans(12))
                        }
                        Spacer(Modifier.height(16.dp))
                        val dur = p.duration
                        // The slider and times appear only for a positive duration; dragging seeks
                        // to the slider value truncated to a Long.
                        if (dur > 0) {
                            Slider(value = p.position.toFloat(), onValueChange = { p.seek(it.toLong()) },
                                valueRange = 0f..dur.toFloat(), modifier = Modifier.fillMaxWidth())
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text(fmt(p.position), color = T.text2, style = T.sans(11))
                                Text(fmt(dur), color = T.text2, style = T.sans(11))
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        // 传输控制：上一首 / 播放暂停 / 下一首为一排
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                            // Previous is enabled only above index 0 and is drawn at 40% alpha
                            // otherwise; Next is enabled only below lastIndex, so in a three-song
                            // queue index 2 disables Next.
                            IconButton(onClick = { p.prev() }, enabled = p.index > 0) {
                                Icon(Icons.Filled.SkipPrevious, t("上一首", "Previous"),
                                    modifier = Modifier.size(34.dp),
                                    tint = if (p.index > 0) T.text else T.text2.copy(alpha = 0.4f))
                            }
                            // RoundedCornerShape(50) means 50 percent corners, which turns the 58
                            // dp box into a circle.
                            Box(Modifier.size(58.dp).clip(RoundedCornerShape(50)).background(T.primary).clickable { p.toggle() },
                                contentAlignment = Alignment.Center) {
                                Icon(if (p.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                                    if (p.playing) t("暂停", "Pause") else t("播放", "Play"),
                                    modifier = Modifier.size(34.dp), tint = T.surface)
                            }
                            IconButton(onClick = { p.next() }, enabled = p.index < p.queue.lastIndex) {
                                Icon(Icons.Filled.SkipNext, t("下一首", "Next"),
                                    modifier = Modifier.size(34.dp),
                                    tint = if (p.index < p.queue.lastIndex) T.text else T.text2.copy(alpha = 0.4f))
                            }
                        }
                    }
                }
                item {
                    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        // 模式：单曲循环 / 顺序播放 / 随机播放
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                            // repeat is a string: "all" and "one" get their own labels, and every
                            // other value reads as in order.
                            val repLabel = when (p.repeat) {
                                "all" -> t("循环播放", "Repeat queue")
                                "one" -> t("单曲循环", "Repeat one")
                                else -> t("顺序播放", "In order")
                            }
                            // The repeat button counts as active for every value except "off", and
                            // shows the repeat-one icon only for "one".
                            Feedback(if (p.repeat == "one") Icons.Filled.RepeatOne else Icons.Filled.Repeat,
                                repLabel, p.repeat != "off") { p.cycleRepeat() }
                            Feedback(Icons.Filled.Shuffle, t("随机播放", "Shuffle"),
                                p.shuffle) { p.toggleShuffle() }
                            // 保存为歌单：把当前队列存为一个歌单（播放中快速收藏整串）
                            Feedback(Icons.Filled.Add, t("保存为歌单", "Save as playlist"), false) {
                                saveFrom = true
                            }
                        }
                        Spacer(Modifier.height(14.dp))
                        Text(t("播放队列 · ${p.queue.size}", "Queue · ${p.queue.size}"),
                            color = T.text2, style = T.sans(12, FontWeight.Medium))
                    }
                }
                val queue = p.queue
                // Tapping a row calls playAll with the whole queue captured here and that row's
                // position.
                itemsIndexed(queue, key = { i, id -> "$i-$id" }) { i, id ->
                    val sg = cat.byId[id]
                    // Highlighting compares positions, not ids, so when a song is queued twice
                    // only the copy at p.index is marked.
                    val active = (i == p.index)
                    Row(
                        Modifier.fillMaxWidth().clickable { p.playAll(queue, i) }
                            .padding(horizontal = 16.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("${i + 1}", color = if (active) T.primary else T.text2, style = T.sans(12), modifier = Modifier.width(28.dp), textAlign = TextAlign.Center)
                        Column(Modifier.weight(1f).padding(start = 6.dp)) {
                            Text(sg?.title ?: id, color = if (active) T.primary else T.text, style = T.sans(14, if (active) FontWeight.SemiBold else FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // The heart follows store.isSaved for this id; tapping toggles the id in
                        // Store.FAVORITE.
                        val saved = TovApp.store.isSaved(id)
                        IconButton(onClick = { TovApp.store.toggle(Store.FAVORITE, id) }) {
                            Icon(if (saved) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                                if (saved) t("取消喜欢", "Unlike") else t("喜欢", "Like"),
                                modifier = Modifier.size(20.dp), tint = if (saved) T.primary else T.text2)
                        }
                        // Removal is by position i, the index this row was composed with.
                        IconButton(onClick = { p.remove(i) }) {
                            Icon(Icons.Filled.Close, t("移出队列", "Remove"), modifier = Modifier.size(18.dp), tint = T.text2)
                        }
                    }
                }
            }
        }
    }
    if (saveFrom) {
        NameDialog(t("存为歌单", "Save as playlist"), t("播放队列", "Queue"),
            onDismiss = { saveFrom = false },
            onConfirm = { n -> val pl = TovApp.store.create(n, p.queue)
                TovApp.account.setToast(t("已存进我的歌单", "Saved to your playlists")); Nav.push(Route.Playlist(pl.id)) })
    }
}

// ── 播放控件（歌曲页棱） ──
@Composable
fun SongPlayButtons(id: String) {
    val p = TovApp.player
    // Nothing is drawn for an id the player reports as not playable.
    if (!p.playable(id)) return
    val isCur = p.current == id
    Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // For the current song the button toggles playback, and for any other song it calls
        // playNow; it shows Pause only when the song is both current and playing.
        FilledTonalButton(onClick = { if (isCur) p.toggle() else p.playNow(id) }) {
            Icon(if (isCur && p.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(4.dp))
            Text(if (isCur && p.playing) t("暂停", "Pause") else t("播放", "Play"))
        }
        TextButton(onClick = { p.playNext(id) }) { Text(t("下一首播放", "Play next")) }
        IconButton(onClick = { p.addToQueue(id) }) {
            Icon(Icons.Filled.Add, t("加入队列", "Add to queue"), tint = T.text)
        }
    }
}

// ── 全局播放（清单顶）──
@Composable
fun PlayAllBar(ids: List<String>) {
    val p = TovApp.player
    // The count is cached per ids list and recomputed only when the list changes, not when
    // playability does. For 10 ids of which 7 are playable, both buttons show along with "7 with
    // audio"; when all 10 are playable the note is hidden.
    val playable = remember(ids) { ids.count { p.playable(it) } }
    if (playable == 0) return
    Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        FilledTonalButton(onClick = { p.playAll(ids) }) {
            Text(t("▶ 播放全部", "▶ Play all"))
        }
        // Both buttons pass the full ids list, unplayable entries included, and shuffle is chosen
        // with shuffled = true.
        OutlinedButton(onClick = { p.playAll(ids, shuffled = true) }) {
            Text(t("🔀 随机播放", "🔀 Shuffle"))
        }
        if (playable < ids.size) Text(
            t("$playable 首有音源", "$playable with audio"),
            color = T.text2, style = T.sans(12))
    }
}

// ── 行内播放钮（从该项起播放）──
@Composable
fun RowPlay(ids: List<String>, id: String) {
    val p = TovApp.player
    if (!p.playable(id)) return
    // on needs this song to be both current and playing, so a paused current song shows the soft
    // play circle.
    val on = p.current == id && p.playing
    IconButton(onClick = {
        if (p.current == id) p.toggle() else p.playAll(ids, ids.indexOf(id))
    }) {
        Box(Modifier.size(30.dp).clip(RoundedCornerShape(50))
            .background(if (on) T.primary else T.primarySoft),
            contentAlignment = Alignment.Center) {
            Icon(if (on) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (on) t("暂停", "Pause") else t("播放", "Play"),
                modifier = Modifier.size(18.dp), tint = if (on) T.surface else T.primary)
        }
    }
}

// ── 反馈按钮（循环 / 随机）──
@Composable
fun Feedback(icon: ImageVector, label: String, active: Boolean, onClick: () -> Unit) {
    // Clipping before clickable keeps the ripple inside the 12 dp corners; when active, the icon
    // and label turn primary and the label is bold.
    Column(Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick)
        .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, label, tint = if (active) T.primary else T.text2, modifier = Modifier.size(24.dp))
        Text(label, color = if (active) T.primary else T.text2,
            style = T.sans(12, if (active) FontWeight.SemiBold else FontWeight.Normal),
            modifier = Modifier.padding(top = 2.dp))
    }
}
