package com.branetia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.branetia.app.TovApp
import com.branetia.app.data.Song
import com.branetia.app.data.objects

import org.json.JSONArray
import org.json.JSONObject

// =====================================================================
// User lyrics
// =====================================================================

private data class Voted(val o: JSONObject, var mine: String? = null)

/** Top lyrics card with other versions behind a toggle, plus a hint to post lyrics. */
@Composable
fun UserLyrics(song: Song) {
    var rows by remember { mutableStateOf<List<Voted>?>(null) }
    var selectedIndex by remember { mutableIntStateOf(0) }
    var showAll by remember { mutableStateOf(false) }
    var needsAttention by remember { mutableStateOf(false) }
    /**
     * When signed out, the song id is saved as pending so the sign-in effect below can finish the
     * post after login.
     */
    val post: () -> Unit = {
        if (TovApp.account.signedIn) Nav.push(Route.Lyrics(song.id))
        else { LyricsEntry.pending = song.id; Nav.push(Route.Login) }
    }
    // Once the user signs in, a pending lyrics entry for this song
    // completes by itself and opens the lyrics post screen.
    val signedInNow = TovApp.account.signedIn
    LaunchedEffect(signedInNow) {
        // The sign-in state is read again here, and pending is cleared before the push, so the
        // lyrics screen opens once per pending entry.
        if (TovApp.account.signedIn && LyricsEntry.pending == song.id) {
            LyricsEntry.pending = null
            Nav.push(Route.Lyrics(song.id))
        }
    }
    // Re-evaluates whether the song needs a lyrics hint, on start and on
    // every resume; re-runs only when the owner or the song changes.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, song.id) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                val hit = SmartVideo.classify(song.name, listOf(song.name, song.artistName()))
                // The hint shows only for a GUESS with confidence of at least 0.6: 0.6 shows it,
                // 0.59 does not.
                needsAttention = (hit.level == Confidence.GUESS && hit.confidence >= 0.6)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The check also runs once here, so the hint state is set when the effect starts, not only
        // after a later ON_RESUME event.
        val hit = SmartVideo.classify(song.name, listOf(song.name, song.artistName()))
        needsAttention = (hit.level == Confidence.GUESS && hit.confidence >= 0.6)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    /**
     * Keying on selectedIndex makes it a reload counter: each card's vote callback bumps it and
     * the list is fetched again. A failed call yields an empty list, so the "no lyrics" card shows
     * instead of a spinner that never ends.
     */
    LaunchedEffect(song.id, selectedIndex, TovApp.account.signedIn) {
        rows = runCatching {
            val arr = TovApp.account.call("branetia_song_lyrics", JSONObject().put("p_song_id", song.id)) as? JSONArray
            // Hidden versions are dropped, and sorting by votes descending puts the top-voted
            // version at r[0]. The sort is stable, so tied versions keep the server's order.
            objects(arr).map { Voted(it) }.filter { it.o.optString("status") != "hidden" }
                .sortedByDescending { it.o.optLong("votes") }
        }.getOrDefault(emptyList())
    }

    SectionTitle(t("歌词", "Lyrics"))
    when (val r = rows) {
        null -> Loading()
        else -> if (r.isEmpty()) {
            // The border is 2 dp instead of 1 dp when the song is flagged as needing a lyrics
            // hint.
            Column(Modifier.padding(horizontal = 16.dp).fillMaxWidth()
                .border(BorderStroke(if (needsAttention) 2.dp else 1.dp, T.primary), RoundedCornerShape(12.dp))
                .background(T.soft, RoundedCornerShape(12.dp)).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(t("这首歌还没有歌词", "No lyrics for this song yet"), color = T.text, fontWeight = FontWeight.SemiBold, style = T.sans(16))
                Text(t("会唱、或在外网找到了，贴上来大家都能看到。原词、翻译、改编都可以，什么语言都行。", "Know it by heart, or found it online? Post it so everyone can see. Original, translation or adaptation — any language."),
                    color = T.text2, style = T.sans(13))
                PrimaryButton(t("发布歌词", "Post lyrics"), Modifier.fillMaxWidth(), onClick = post)
            }
        } else {
            // A passive hint to post lyrics, with Post / Later buttons.
            if (needsAttention) {
                Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp).fillMaxWidth()
                    .background(T.soft, RoundedCornerShape(10.dp)).padding(start = 12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(t("找到歌词了？贴到这里发布，下一个人就不用再找。", "Found the lyrics? Post them here so the next person doesn’t have to search."),
                        Modifier.weight(1f), color = T.text, style = T.sans(13))
                    // Both buttons clear the hint only until the next resume, when it is worked
                    // out again.
                    TextButton(onClick = { post(); needsAttention = false }) { Text(t("去发布歌词", "Post lyrics"), fontSize = 12.sp) }
                    TextButton(onClick = { needsAttention = false }) {
                        Text(t("稍后", "Later"), color = T.text3, fontSize = 12.sp)
                    }
                }
            }
            // r is non-empty here, so r[0] exists.
            LyricCard(r[0]) { selectedIndex += 1 }
            if (r.size > 1) {
                TextButton(onClick = { showAll = !showAll }, Modifier.padding(horizontal = 8.dp)) {
                    Text(if (showAll) t("收起其他版本", "Hide other versions")
                         else t("其他版本（${r.size - 1}）", "Other versions (${r.size - 1})"), color = T.primary)
                }
                // drop(1) skips the top version, which is already shown above.
                if (showAll) r.drop(1).forEach { LyricCard(it) { selectedIndex += 1 } }
            }
        }
    }
    // Posting another version stays reachable when lyrics already exist.
    if (rows?.isNotEmpty() == true)
        SecondaryButton(t("发布我的歌词", "Post my lyrics"), Modifier.padding(horizontal = 16.dp, vertical = 8.dp), onClick = post)
}

@Composable
private fun LyricCard(v: Voted, reload: () -> Unit) {
    val pinned = v.o.optBoolean("pinned")
    Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp).fillMaxWidth()) {
        if (pinned) Row(Modifier.padding(bottom = 6.dp)) { Tag(t("官方", "Official"), T.gold) }
        VoteBar("lyrics", v.o.optString("id"), v.o.optLong("votes"), v.mine) { reload() }
        Text(v.o.optString("body"), color = T.text, fontSize = 14.sp, lineHeight =  22.sp)
        // A JSON null reads back from optString as the text "null", so both empty and "null"
        // values are left out.
        val meta = listOfNotNull(v.o.optString("source").takeIf { it.isNotEmpty() && it != "null" },
            v.o.optString("language").takeIf { it.isNotEmpty() && it != "null" }, v.o.optString("created_at").take(10))
        Caption(meta.joinToString(" · "))
        Divider(Modifier.padding(vertical = 8.dp), color = T.soft)
    }
}

@Composable
fun ChartScreen(type: String) = Screen(if (type == "users") t("贡献榜", "Contributor ranking") else t("歌曲热度榜", "Song popularity chart")) {
    var rows by remember { mutableStateOf<List<androidx.compose.runtime.MutableState<JSONObject>>?>(null) }
    val px = LocalContext.current
    LaunchedEffect(type) {
        // Songs rank by locally cached listen counts; users come from the backend.
        if (type == "songs") {
            // Songs missing from SongCache are dropped, so the chart can hold fewer than 30 rows.
            // Ranks come from the list position, so they stay continuous.
            rows = SongListens(px).top(30).mapNotNull { (id, count) ->
                SongCache.song(px, id)?.let { s -> mutableStateOf(org.json.JSONObject()
                    .put("name", s.name)
                    .put("subtitle", s.artistName())
                    .put("count", count)) }
            }
        } else {
            // A failed or non-array response ends as an empty list, which shows "Nothing here
            // yet".
            rows = runCatching {
                val arr = TovApp.account.call("branetia_chart_users", null) as? JSONArray
                objects(arr).map { androidx.compose.runtime.mutableStateOf(it) }
            }.getOrDefault(emptyList())
        }
    }
    when (val r = rows) {
        null -> Loading()
        else -> if (r.isEmpty()) Empty(t("还没有内容", "Nothing here yet")) else LazyColumn {
            // i is zero-based, so the shown rank is i + 1 and ranks 1 to 3 are i < 3.
            itemsIndexed(r) { i, h ->
                val o = h.value
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.width(28.dp), contentAlignment = Alignment.Center) {
                        // The top three ranks are shown in the primary color.
                        Text("${i + 1}", fontSize = 14.sp, fontWeight = FontWeight.Bold,
                            color = if (i < 3) T.primary else T.text3)
                    }
                    Column(Modifier.weight(1f).padding(start = 8.dp)) {
                        // User rows carry username and show_name instead of name and subtitle, so
                        // these fields are the fallback.
                        Text(o.optString("name").ifEmpty { o.optString("username") }, color = T.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        val sub = o.optString("subtitle").ifEmpty { o.optString("show_name") }
                        if (sub.isNotEmpty()) Caption(sub)
                    }
                    // The count is labeled by chart type.
                    val count = o.optLong("count")
                    Caption(
                        if (type == "songs") t("总热度访问：$count", "Listens: $count")
                        else if (com.branetia.app.ui.i18n.isEnglish) "$count uploads" else "上传 $count 个"
                    )
                }
                Divider(color = T.soft)
            }
        }
    }
}
