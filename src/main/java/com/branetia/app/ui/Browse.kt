/*
 * Compose screens for browsing and searching a song catalog read from TovApp.catalog. BrowseScreen
 * lists topic, artist or book facets; tapping one goes through openFacet, which filters the
 * catalog's songs and pushes Route.Songs with a display title, the matching song ids and an
 * optional share URL. SongsScreen turns those ids back into songs through cat.byId. SearchEntry
 * pushes Route.Search, and SearchScreen runs catalog.search again whenever the query changes.
 * Names and labels are chosen from paired Chinese and English strings.
 */
package com.branetia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.branetia.app.TovApp
import com.branetia.app.data.Facet
import com.branetia.app.data.Song

/** EN/中文-Schalter für die Sprache der Inhaltstexte. */
@Composable
fun LangSwitch() {
    Row(Modifier.clip(RoundedCornerShape(50)).background(T.soft).padding(2.dp)) {
        // Each pair holds the flag that L.set receives and its label. The chip whose flag equals
        // L.en is drawn highlighted, so exactly one of the two is highlighted at a time.
        listOf(false to "中文", true to "EN").forEach { (en, label) ->
            Text(
                label,
                color = if (L.en == en) T.surface else T.text2,
                style = T.sans(13, FontWeight.Medium),
                modifier = Modifier.clip(RoundedCornerShape(50))
                    .background(if (L.en == en) T.primary else T.soft)
                    .clickable { L.set(en) }
                    .padding(horizontal = 12.dp, vertical = 5.dp),
            )
        }
    }
}

@Composable
fun SearchEntry() {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(12.dp)).background(T.surface)
            .clickable { Nav.push(Route.Search()) }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Search, null, tint = T.text3)
        Text(t("搜歌名、音乐人（繁简都行）", "Search songs or artists"), color = T.text3, style = T.sans(15),
            modifier = Modifier.padding(start = 8.dp))
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FacetChips(list: List<Facet>, kind: String) {
    FlowRow(
        Modifier.padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        for (f in list) {
            // The English name is used only when L.en is true and f.en is non-empty; otherwise
            // f.name is used. The count follows after a space, so a facet named "Grace" with count
            // 12 reads "Grace 12".
            val label = (if (L.en && f.en.isNotEmpty()) f.en else f.name) + " ${f.count}"
            Chip(label, onClick = { openFacet(f, kind) })
        }
    }
}

/** Browse-Tab — drei Ansichten: Themen / Musiker / Bücher. */
@Composable
fun BrowseScreen() {
    val cat = TovApp.catalog
    // rememberSaveable keeps the selected index across recreation. Index 0 is topics, 1 is
    // artists, and any other value falls through to books.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        Header(t("分类", "Browse"))
        SearchEntry()
        TabRow(selectedTabIndex = tab, containerColor = T.bg, contentColor = T.primary) {
            // Inside this lambda the parameter t is the tab label and shadows the function t.
            listOf(t("主题", "Topics"), t("音乐人", "Artists"), t("经文书卷", "Books")).forEachIndexed { i, t ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(t) })
            }
        }
        // Topics and artists are re-sorted by descending count on every recomposition; books keep
        // catalog order. The prefix must match the kind strings that openFacet tests for.
        val (items, prefix) = when (tab) {
            0 -> cat.topics.sortedByDescending { it.count } to "topic"
            1 -> cat.artists.sortedByDescending { it.count } to "artist"
            else -> cat.books to "book"
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // Keys must be unique within the list, so no two facets in one tab may share the same
            // slug plus name.
            items(items, key = { it.slug + it.name }) { f ->
                Row(
                    Modifier.fillMaxWidth().clickable { openFacet(f, prefix) }
                        .padding(horizontal = 16.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(if (L.en && f.en.isNotEmpty()) f.en else f.name, color = T.text, style = T.sans(15),
                        modifier = Modifier.weight(1f))
                    Text("${f.count}", color = T.text3, style = T.sans(13))
                }
                Divider(Modifier.padding(horizontal = 16.dp), color = T.divider)
            }
        }
    }
}

/**
 * The kind decides the match: "topic" looks for f.name in a song's topics, "artist" needs an exact
 * artist match, and any other kind looks for f.slug in the song's books.
 */
fun openFacet(f: Facet, kind: String) {
    val songs = run {
        val all = TovApp.catalog.songs
        when (kind) {
            "topic" -> all.filter { f.name in it.topics }
            "artist" -> all.filter { it.artist == f.name }
            else -> all.filter { f.slug in it.books }
        }
    }
    // A URL is built from kind and slug only when the slug is non-blank. A null URL makes
    // SongsScreen omit the share button.
    val url = if (f.slug.isNotBlank()) "https://songbook.example/$kind/${f.slug}" else null
    val disp = if (L.en && f.en.isNotEmpty()) f.en else f.name
    // Only ids are pushed, and the title is fixed here. A later language switch therefore does not
    // retitle a screen that is already open.
    Nav.push(Route.Songs(disp, songs.map { it.id }, url))
}

/** Ergebnisliste mit Titel-Leiste; Teilen, wenn eine Quell-URL vorliegt. */
@Composable
fun SongsScreen(title: String, ids: List<String>, url: String? = null) {
    val cat = TovApp.catalog
    val ctx = LocalContext.current
    // Ids missing from byId are dropped by mapNotNull, so the count in the title is the number of
    // songs actually resolved. The list is rebuilt only when ids or the byId map change.
    val songs = remember(ids, cat.byId) { ids.mapNotNull { cat.byId[it] } }
    Column(Modifier.fillMaxSize()) {
        TopBar(title + " · ${songs.size}") {
            if (url != null) {
                // The shared text puts the title on the first line and the URL on the second.
                IconButton(onClick = { share(ctx, "$title — Songbook\n$url") }) {
                    Icon(Icons.Outlined.IosShare, null, tint = T.text2)
                }
            }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // The header's callback ignores its argument.
            item { SongGridHeader(songs) { _ -> } }
            items(songs, key = { it.id }) { s ->
                SongRow(s) { RowPlay(songs.map { it.id }, s.id) }
            }
            if (songs.isEmpty()) item {
                Text(t("這裡還沒有歌。", "Nothing here."), color = T.text3,
                    modifier = Modifier.padding(20.dp))
            }
        }
    }
}

@Composable
fun SearchScreen(initial: String, asTab: Boolean = false) {
    // initial seeds the field only on first composition. Because the state has no key, a later
    // change to initial does not reset the query.
    var query by rememberSaveable { mutableStateOf(initial) }
    val focus = remember { FocusRequester() }
    val allSongs = TovApp.catalog.songs
    // catalog.search runs again only when the query text or the songs list reference changes.
    val results = remember(query, allSongs) { TovApp.catalog.search(query) }
    // The effect runs once after the first composition, when the focusRequester modifier below is
    // already attached. Focus is requested only on the pushed screen, not in the tab.
    LaunchedEffect(Unit) { if (!asTab) focus.requestFocus() }
    Column(Modifier.fillMaxSize()) {
        // Im Tab die große Kopfleiste, als Push die schlichte TopBar.
        if (asTab) Header(t("搜索", "Search")) else TopBar(t("搜索", "Search"))
        OutlinedTextField(
            value = query, onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(16.dp)
                .focusRequester(focus),
            placeholder = { Text(t("搜歌名、音樂人（繁簡都行）", "Songs, artists")) },
            leadingIcon = { Icon(Icons.Outlined.Search, null, tint = T.text3) },
            singleLine = true,
        )
        LazyColumn(Modifier.fillMaxSize()) {
            items(results, key = { it.id }) { s ->
                SongRow(s) { RowPlay(results.map { it.id }, s.id) }
            }
            // A blank query with no results shows nothing. The message appears only after the user
            // has typed something.
            if (query.isNotBlank() && results.isEmpty()) item {
                Text(t("搵唔到。", "No results."), color = T.text3, modifier = Modifier.padding(20.dp))
            }
        }
    }
}
