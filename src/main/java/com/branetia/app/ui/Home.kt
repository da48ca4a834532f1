/*
 * Builds the home screen as one vertically scrolling list, made of a branded header with a search
 * entry followed by sections drawn from the app-wide catalog and player. Those sections are a
 * continue-playing card, horizontal rows of rated songs and a daily shuffle, topic sections,
 * public playlists fetched from the account service, and a closing song count. Lists derived from
 * the catalog are remembered and keyed on the catalog's song or topic list, so they are rebuilt
 * only when that list changes. The playlist fetch writes into a state holder, and the list
 * recomposes and shows that section once the holder is non-empty. CoverCard is the one public card
 * here: its round button toggles playback for the current song and hands every other song to the
 * caller.
 */
package com.branetia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.branetia.app.TovApp
import com.branetia.app.data.Song
import com.branetia.app.data.objects
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import kotlin.random.Random

@Composable
fun HomeScreen() {
    val catalog = TovApp.catalog
    val player = TovApp.player
    // Songs with a null theology are dropped, so the review row holds only rated songs and every
    // ReviewCard gets its top-right pill.
    val theological = remember(catalog.songs) { catalog.songs.filter { it.theology != null } }
    // 每天一组固定的随机顺序（以当天日期为种子），只取本机可播放的歌
    val recent = remember(catalog.songs) {
        // The seed is the epoch day, so the order stays the same across recompositions and
        // restarts on one day. Because the key is only catalog.songs, a screen left composed past
        // midnight keeps its earlier order until the songs change. The take(20) limits the row to
        // 20 songs, or fewer when fewer are playable.
        catalog.songs.filter { player.playable(it.id) }
            .shuffled(Random(LocalDate.now().toEpochDay())).take(20)
    }
    // Highest count comes first, and sortedByDescending is stable, so tied topics keep their
    // catalog order; at most 12 are kept.
    val topTopics = remember(catalog.topics) { catalog.topics.sortedByDescending { it.count }.take(12) }
    // Starts empty, so the playlist section stays out of the list until the fetch below succeeds
    // with at least one item.
    val lists = remember { mutableStateOf(emptyList<PublicList>()) }

    // 热门公开歌单：拿不到就留空
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once each time the screen enters composition, not on every
        // recomposition. Any exception thrown inside becomes an empty list instead of crashing the
        // screen.
        lists.value = runCatching {
            // The request asks the server for at least 12 lists through the "lim" field. A
            // non-array result becomes null through the safe cast and is passed to objects() as it
            // is.
            val result = TovApp.account.call("branetia_public_playlists", JSONObject().put("lim", 12))
            (result as? JSONArray).objects().map { PublicList.of(it) }
        }.getOrDefault(emptyList())
    }

    LazyColumn(Modifier.fillMaxSize()) {
        // 开场：品牌、一句话定位、搜索框
        item { Hero() }
        // 空库时只给一句说明
        if (catalog.songs.isEmpty()) {
            item {
                Text(
                    t("曲库还是空的", "The library is empty"),
                    Modifier.padding(16.dp),
                    color = T.text2,
                    style = T.sans(14),
                )
            }
            // Returning from the builder lambda stops any later item from being added, so an empty
            // library shows only the header and this message.
            return@LazyColumn
        }
        // 继续播放（有正在听的歌才出现）
        player.current?.let { id -> catalog.byId[id]?.let { song -> item { ContinueCard(song) } } }
        // 热门点评：有神学评分的歌
        item {
            // The header is emitted even when no song is rated; in that case the row below is
            // simply empty.
            Column(Modifier.padding(top = 20.dp)) {
                Text(
                    t("热门点评", "Featured reviews"), Modifier.padding(horizontal = 16.dp),
                    color = T.text, style = T.sans(17, FontWeight.Bold),
                )
                LazyRow(
                    Modifier.padding(top = 10.dp),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) { items(theological) { ReviewCard(it) } }
            }
        }
        // 热门神学主题
        topicRadio(topTopics, catalog, player)
        // 今日随机：本机可播放的歌
        if (recent.isNotEmpty()) item {
            // Added only when at least one song is playable on this device, so an empty shuffle
            // never leaves a bare header.
            Column(Modifier.padding(top = 20.dp)) {
                Text(
                    t("今日随机", "Today’s shuffle"), Modifier.padding(horizontal = 16.dp),
                    color = T.text, style = T.sans(17, FontWeight.Bold),
                )
                LazyRow(
                    Modifier.padding(top = 10.dp),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) { songItems(recent, player) }
            }
        }
        // 热门公开歌单（拿不到就不出节）
        if (lists.value.isNotEmpty()) item { PlaylistSection(lists) }
        // 查看更多：主题及其歌曲数
        item { TopicSection(topTopics) }
        // 全部诗歌
        item { with(SongsHeader(catalog)) { Content() } }
        // 目录统计
        item {
            Text(
                t("收录 ${catalog.songs.size} 首", "${catalog.songs.size} songs"),
                Modifier.padding(16.dp),
                color = T.text2,
                style = T.sans(12),
            )
        }
    }
}

// 开场：品牌、一句话定位、搜索框
@Composable
private fun Hero() {
    // The header has a fixed layout and reads no catalog or player state, so it does not depend on
    // the library contents.
    Box(Modifier.fillMaxWidth().background(BrandBrush)) {
        Column(Modifier.padding(start = 20.dp, top = 28.dp, end = 16.dp, bottom = 22.dp)) {
            Text(
                t("像电影评级一样，\n看一首诗歌的神学", "Christian songs,\nrated for theology"),
                style = T.serif(28), color = Color.White,
            )
            Text(
                t("只评级，不推荐；评分标准全部公开", "We rate, we don’t promote — and our rubric is public"),
                style = T.sans(14), color = Color.White.copy(alpha = 0.8f),
                modifier = Modifier.padding(top = 8.dp),
            )
            // 搜索框：点一下直进搜索页
            Row(
                Modifier.fillMaxWidth().padding(top = 18.dp)
                    .clip(RoundedCornerShape(50)).background(Color.White)
                    .clickable { Nav.push(Route.Search()) }
                    .padding(horizontal = 16.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The field is not a text input. A tap anywhere on the pill pushes the search
                // route, and typing happens on that page.
                Icon(Icons.Outlined.Search, null, tint = Color(0xFF6C4BD4))
                Text(
                    t("搜歌名、音乐人（繁简都行）", "Search songs or artists"),
                    style = T.sans(15), color = Color(0xFF64748B), modifier = Modifier.padding(start = 10.dp),
                )
            }
        }
    }
}

/**
 * Composed only when the player's current id resolves to a catalog song. The label and the icon
 * both read player.playing, so they switch together between "Now playing"/Pause and
 * "Continue"/Play.
 */
@Composable
private fun ContinueCard(song: Song) {
    val player = TovApp.player
    val tone = tone(song.theology)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 18.dp, end = 16.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(coverBrush(song.theology))
            .clickable { Nav.push(Route.NowPlaying) }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SongCover(song.title, song.artist, song.theology, size = 56.dp)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(
                if (player.playing) t("正在播放", "Now playing") else t("继续播放", "Continue"),
                style = T.sans(12),
                color = tone.ink.copy(alpha = 0.75f),
            )
            Text(song.title, style = T.sans(17, FontWeight.Bold), color = tone.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(song.artist, style = T.sans(13), color = tone.ink.copy(alpha = 0.75f), maxLines = 1)
        }
        // This inner clickable takes the tap on the button, so pressing it toggles playback rather
        // than also opening the now-playing page through the row's clickable.
        Box(
            Modifier
                .size(46.dp)
                .clip(RoundedCornerShape(50))
                .background(tone.ink)
                .clickable { player.toggle() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(if (player.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, null, tint = Color.White)
        }
    }
}

@Composable
private fun ReviewCard(song: Song) {
    // The evaluation may be missing. The subtitle prefers summaryEn only under the L.en condition
    // and when it is non-empty, and otherwise uses summary. A null evaluation or an empty chosen
    // summary falls back to the artist.
    val ev = TovApp.catalog.evaluations[song.id]
    Column(Modifier.width(168.dp).clickable { Nav.push(Route.Song(song.id)) }) {
        Box {
            // The cover size matches the 168dp column width, so the image is square and the pill
            // sits on its top-right corner.
            SongCover(song.title, song.artist, song.theology, size = 168.dp)
            song.theology?.let { th ->
                Box(Modifier.align(Alignment.TopEnd).padding(8.dp)) { TheologyPill(th, highlighted = true) }
            }
        }
        Text(song.title, style = T.sans(15, FontWeight.SemiBold), color = T.text, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 8.dp))
        // 没有点评摘要时显示音乐人
        Text(
            (ev?.let { if (L.en && it.summaryEn.isNotEmpty()) it.summaryEn else it.summary }).orEmpty().ifEmpty { song.artist },
            style = T.sans(12),
            color = T.text2,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}

// 宽度由调用方决定；点播放键时，当前歌曲切换暂停，其它歌交给 onPlay
@Composable
fun CoverCard(s: Song, width: Dp, onPlay: () -> Unit) {
    val player = TovApp.player
    Column(Modifier.width(width).clickable { Nav.push(Route.Song(s.id)) }) {
        Box {
            SongCover(s.title, s.artist, s.theology, size = width)
            // True only when this song is current and not paused. For example, a current song that
            // is paused shows Play, but a tap still goes to toggle() and resumes it instead of
            // calling onPlay.
            val playing = player.current == s.id && player.playing
            // The decision is made at tap time from player.current, so a card for any other song
            // delegates to onPlay and never toggles the active track.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
                    .size(34.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color.White.copy(alpha = 0.92f))
                    .clickable { if (player.current == s.id) player.toggle() else onPlay() },
                contentAlignment = Alignment.Center,
            ) { Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, t("播放", "Play"), Modifier.size(20.dp), Color(0xFF24164A)) }
        }
        // The title and artist are each clipped to one line, so cards in a row keep the same
        // height whatever the text length.
        Text(s.title, style = T.sans(14, FontWeight.SemiBold), color = T.text, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 8.dp))
        Text(s.artist, style = T.sans(12), color = T.text2, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
