/*
 * Draws a catalogue song's detail page entirely from the in-memory catalog and store. SongScreen
 * looks the song up by id and keys the body on that id. SongBody stacks sections that each appear
 * only when their data exists: header and credits, play buttons, marks, the theology review, topic
 * and verse chips, other-language versions, user lyrics and objections. The verse chips write the
 * chosen reference into one shared state, which VerseText then shows. Marks read the store during
 * composition.
 */
package com.branetia.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.PlaylistAdd
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.branetia.app.TovApp
import com.branetia.app.data.Evaluation
import com.branetia.app.data.Part
import com.branetia.app.data.Song
import com.branetia.app.data.Store
import java.util.Locale
import kotlin.math.roundToInt

/** A facet's label in the chosen language; a name with no facet of that kind shows as it is. */
fun facetName(name: String, kind: String): String {
    // Any kind other than "topic" or "artist" is looked up among the books.
    val cat = TovApp.catalog
    val list = when (kind) { "topic" -> cat.topics; "artist" -> cat.artists; else -> cat.books }
    // The match is on the exact name. An unknown name comes back unchanged, so the caller always
    // gets a label.
    val f = list.find { it.name == name } ?: return name
    // English is used only when the interface is English and the facet has an English label;
    // otherwise the stored name shows.
    return if (L.en && f.en.isNotEmpty()) f.en else f.name
}

/** The Song page: credits, review, topics, verses, versions, playback, marks, lyrics, objections. */
@Composable
fun SongScreen(id: String) {
    val cat = TovApp.catalog
    // A missing id yields the not-found message instead of an empty page.
    val song = cat.byId[id]
    Column(Modifier.fillMaxSize()) {
        TopBar(song?.title.orEmpty())
        // Keyed on the id, so opening another version starts that page's state afresh.
        if (song == null) Empty(t("找不到这首歌", "Song not found")) else key(id) { SongBody(song) }
    }
}

@Composable
private fun SongBody(song: Song) {
    val cat = TovApp.catalog
    val id = song.id
    // The review is optional. Without it, both the review card and the objections section are left
    // out.
    val ev = cat.evaluations[id]
    // Empty means no verse is open. The verse chips set the reference, and VerseText shows it
    // below them.
    val verse = remember(id) { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        SongHeader(song)
        SongPlayButtons(id)
        SongMarks(id)
        if (ev != null) EvaluationCard(ev)
        if (song.topics.isNotEmpty()) {
            SectionTitle(t("主题", "Topics"))
            FlowRow(Modifier.padding(horizontal = 16.dp)) { TopicChips(song, cat) }
        }
        if (song.scripture.isNotEmpty()) {
            SectionTitle(t("相关经文", "Scripture"))
            FlowRow(Modifier.padding(horizontal = 16.dp)) { VerseChips(song, verse) }
            if (verse.value.isNotEmpty()) VerseText(verse.value)
        }
        val related = cat.related(song)
        if (related.isNotEmpty()) {
            SectionTitle(t("其他语言版本", "Other languages"))
            related.forEach { SongRow(it) }
        }
        UserLyrics(song)
        if (ev != null) Objections(song, ev)
    }
}

@Composable
private fun SongHeader(song: Song) {
    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        SongCover(song.title, song.artist, song.theology, 96.dp)
        Column(Modifier.weight(1f).padding(start = 16.dp)) {
            Text(song.title, style = T.serif(24), color = T.text)
            // In English, titleEn is preferred and altTitle is the fallback. Either one is hidden
            // when it equals the main title.
            val alt = if (L.en) song.titleEn.ifEmpty { song.altTitle } else song.altTitle
            if (alt.isNotEmpty() && alt != song.title) Text(alt, style = T.sans(14), color = T.text2)
            // The artist opens the artist's songs when the catalogue lists them.
            if (song.artist.isNotEmpty()) Text(song.artist, style = T.sans(15, FontWeight.Medium), color = T.primary,
                modifier = Modifier.padding(top = 4.dp).clickable {
                    TovApp.catalog.artists.find { it.name == song.artist }?.let { openFacet(it, "artist") }
                })
            song.theology?.let { Row(Modifier.padding(top = 6.dp)) { TheologyPill(it) } }
        }
    }
    // Each credit line appears only when its field is non-empty. Publisher and year share the last
    // line, joined by " · " only when both exist.
    val credits = listOfNotNull(
        song.lyricist.takeIf { it.isNotEmpty() }?.let { t("作词：", "Lyrics: ") + it },
        song.composer.takeIf { it.isNotEmpty() }?.let { t("作曲：", "Music: ") + it },
        song.translator.takeIf { it.isNotEmpty() }?.let { t("翻译：", "Translation: ") + it },
        song.originalTitle.takeIf { it.isNotEmpty() }?.let { t("原曲：", "Original: ") + it },
        song.albums.takeIf { it.isNotEmpty() }?.let { t("专辑：", "Album: ") + it.joinToString(" / ") },
        listOf(song.publisher, song.year).filter { it.isNotEmpty() }.joinToString(" · ").takeIf { it.isNotEmpty() },
    )
    Column(Modifier.padding(horizontal = 16.dp)) { credits.forEach { Caption(it) } }
}

/** Save, like and add to a playlist; marks stay on the device and sync through the store. */
@Composable
private fun SongMarks(id: String) {
    val store = TovApp.store
    // Keyed on id, so the playlist picker starts closed for each song.
    val pick = remember(id) { mutableStateOf(false) }
    Row(Modifier.padding(horizontal = 8.dp)) {
        // Icon and label are read from the store on every composition, so a toggle shows as soon
        // as the store's state changes.
        Mark(if (store.isSaved(id)) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
            if (store.isSaved(id)) t("已收藏", "Saved") else t("收藏", "Save")) { store.toggle(Store.FAVORITE, id) }
        Mark(if (store.isLiked(id)) Icons.Filled.ThumbUp else Icons.Outlined.ThumbUp,
            if (store.isLiked(id)) t("已赞", "Liked") else t("赞", "Like")) { store.toggle(Store.LIKE, id) }
        Mark(Icons.AutoMirrored.Outlined.PlaylistAdd, t("选入歌单", "Add to playlist")) { pick.value = true }
    }
    // PickPlaylist gets a close callback that resets pick.
    if (pick.value) PickPlaylist(id) { pick.value = false }
}

@Composable
private fun Mark(icon: ImageVector, label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Icon(icon, null, tint = T.primary)
        Text(label, Modifier.padding(start = 4.dp), color = T.primary)
    }
}

/** Summary, depth and tags; the reasoning per part and the questions behind the toggle. */
@Composable
fun EvaluationCard(ev: Evaluation) {
    // Keyed on the review, so the details start collapsed for each review.
    val open = remember(ev) { mutableStateOf(false) }
    Card {
        Text(t("神学评鉴", "Theology review"), style = T.sans(16, FontWeight.SemiBold), color = T.text)
        val summary = if (L.en && ev.summaryEn.isNotEmpty()) ev.summaryEn else ev.summary
        if (summary.isNotEmpty()) Text(summary, style = T.sans(15), color = T.text, modifier = Modifier.padding(vertical = 8.dp))
        FlowRow { EvaluationCardFlowRow(ev) }
        TextButton(onClick = { open.value = !open.value }) { EvaluationCardButtonText(open) }
        if (open.value) {
            // The three parts always show in this fixed order, each under the name targetName
            // gives its key.
            listOf("biblical" to ev.biblical, "focus" to ev.focus, "clarity" to ev.clarity).forEach { (k, p) -> PartReasoning(targetName(k), p) }
            if (ev.questions.isNotEmpty()) {
                Text(t("焦点问题", "Focus questions"), style = T.sans(14, FontWeight.SemiBold), color = T.text, modifier = Modifier.padding(top = 12.dp))
                // Each question is a Chinese/English pair. The English text is used only in
                // English mode and only when it is non-empty.
                ev.questions.forEach { (zh, en) -> Text("· " + if (L.en && en.isNotEmpty()) en else zh, style = T.sans(14), color = T.text2) }
            }
        }
    }
}

@Composable
private fun PartReasoning(name: String, p: Part) {
    // Rounded stars are clamped to 0–5 so the repeat counts never go negative. For example, 3.6
    // rounds to 4 and reads "★★★★☆ 3.6"; exactly 2.5 rounds up to 3.
    val n = p.stars.roundToInt().coerceIn(0, 5)
    // Locale.US keeps the decimal point a dot, whatever the device's locale.
    Text("$name  " + "★".repeat(n) + "☆".repeat(5 - n) + " " + String.format(Locale.US, "%.1f", p.stars),
        style = T.sans(14, FontWeight.SemiBold), color = T.text, modifier = Modifier.padding(top = 12.dp))
    val reason = if (L.en && p.reasonEn.isNotEmpty()) p.reasonEn else p.reason
    if (reason.isNotEmpty()) Text(reason, style = T.sans(14), color = T.text2)
    p.quoted.forEach { Text("“$it”", style = T.sans(13), color = T.text2, modifier = Modifier.padding(start = 8.dp, top = 2.dp)) }
    if (p.refs.isNotEmpty()) Caption(p.refs.joinToString(" · "))
}

/** The text of the verse chip last tapped, in the chosen language when it has that text. */
@Composable
private fun VerseText(ref: String) {
    // A reference missing from the catalogue gives null, and so no lines and the "No text"
    // caption.
    val v = TovApp.catalog.verses[ref]
    val lines = if (L.en && v?.en?.isNotEmpty() == true) v.en else v?.zh.orEmpty()
    Card {
        Text(ref, style = T.sans(14, FontWeight.SemiBold), color = T.text)
        if (lines.isEmpty()) Caption(t("暂无经文", "No text for this passage"))
        // trim removes the edge space left when the number or the text renders empty.
        lines.forEach { (n, text) -> Text("$n $text".trim(), style = T.sans(14), color = T.text, modifier = Modifier.padding(top = 4.dp)) }
    }
}
