/*
 * Draws the community parts of a song's pages in Compose: agree, disagree and report buttons on
 * voted items, the user-posted lyrics list, the song and contributor charts, and forms for posting
 * lyrics, objecting to an evaluation and suggesting songs. Every write starts with needLogin,
 * which sends signed-out users to sign-in and stops the action. State is shared through
 * TovApp.account (session, toasts, backend calls) and through the LyricsEntry markers: pending
 * carries a lyrics request across sign-in, and searched flags a web lyrics search so UserLyrics
 * can react when the app resumes. Screens keep their fields in remembered MutableState objects,
 * and thin top-level helpers read or write them. Network work runs on the composition's coroutine
 * scope, and a failure becomes a toast through account.message.
 */
package com.branetia.app.ui

import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.branetia.app.TovApp
import com.branetia.app.data.Account
import com.branetia.app.data.Evaluation
import com.branetia.app.data.Song
import com.branetia.app.data.SongListens
import com.branetia.app.data.objects
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Language tags and their display names.
val LANGS = listOf(
    "zh-Hans" to "简体中文", "zh-Hant" to "繁體中文", "en" to "English",
    "ko" to "한국어", "ja" to "日本語", "es" to "Español",
    "id" to "Bahasa Indonesia", "other" to "其他",
)
/**
 * Known tags map to their native names, "other" is shown in the current UI language, and an
 * unknown tag falls back to itself: "ko" gives "한국어", while "fr" gives "fr".
 */
fun langName(code: String): String =
    if (code == "other") t("其他", "Other") else LANGS.firstOrNull { it.first == code }?.second ?: code
/**
 * Any kind except "translation" and "adaptation" is labeled Original, including an empty string. t
 * gets the Chinese text first and the English text second.
 */
fun kindName(k: String): String = t(
    when (k) { "translation" -> "翻译"; "adaptation" -> "改编"; else -> "原词" },
    when (k) { "translation" -> "Translation"; "adaptation" -> "Adaptation"; else -> "Original" },
)

/** Agree / disagree / report bar for a voted item. */
@Composable
fun VoteBar(
    voted: Voted, table: String, column: String, reportTable: String, onDone: () -> Unit,
) {
    // The scope is tied to this composition, so launched work is cancelled if the bar leaves the
    // screen.
    val scope = rememberCoroutineScope(); val account = TovApp.account
    // Used for the report action: the login gate runs first, then the work is launched. A failure
    // becomes a toast, and onDone runs after success or failure alike, so the caller reloads in
    // both cases.
    fun act(work: suspend () -> Unit) {
        if (needLogin()) return
        scope.launch { runCatching { work() }.onFailure { account.setToast(account.message(it)) }; onDone() }
    }
    // In the column=eq.value query form, this selects only the signed-in user's row for this item.
    // The vote withdraw and the report toggle both use it.
    val filter = "$column=eq.${voted.id}&user_id=eq.${account.session?.userId}"
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Stance 1 is agree and -1 is disagree. Each label shows its current count, and the same
        // number is compared with myStance to highlight the button.
        listOf(1 to "👍 " + t("支持", "Agree") + " ${voted.agrees}",
               -1 to "👎 " + t("不支持", "Disagree") + " ${voted.disagrees}").forEach { (d, label) ->
            TextButton(onClick = { voteBarAction(voted, d, account, table, column, filter, scope, onDone) }) {
                // Only the button that matches the user's current stance is drawn in the primary
                // color. With no stance, both use text2.
                Text(label, color = if (voted.myStance == d) T.primary else T.text2)
            }
        }
        // The weighted spacer pushes the report button to the far end of the row.
        Spacer(Modifier.weight(1f))
        // The report button is hidden on the user's own items.
        // Tapping again withdraws an existing report.
        if (!voted.mine) TextButton(onClick = { act { toggleReport(voted, account, reportTable, filter, column) } }) {
            Text(if (voted.reported) t("已举报", "Reported") else t("举报", "Report"),
                color = T.text3, style = T.sans(13))
        }
    }
}

/** The vote button's work: tapping the stance already held withdraws it. */
internal fun castVote(voted: Voted, d: Int, account: Account, table: String, column: String, filter: String, scope: CoroutineScope, onDone: () -> Unit) {
    // A signed-out tap opens sign-in and returns before any coroutine or request is started.
    if (needLogin()) return
    scope.launch {
        runCatching {
            // needLogin has just passed, so a session is expected. A null here would throw inside
            // runCatching and end as a toast, not a crash.
            val s = account.session!!
            // Tapping the stance already held removes the user's row through the filter. For
            // example, myStance 1 plus Agree sends a DELETE, while myStance -1 plus Agree writes
            // stance 1.
            if (voted.myStance == d) {
                account.db("$table?$filter", token = s.accessToken, method = "DELETE", returnRepresentation = false)
            } else {
                // A single-row JSON array holding the item id, the user id and the numeric stance.
                val body = "[{\"$column\":\"${voted.id}\",\"user_id\":\"${s.userId}\",\"stance\":$d}]"
                // The conflict columns name the item plus the user, with duplicates not ignored. A
                // change of stance therefore targets the user's existing row and does not add a
                // second one.
                account.db(table, body, s.accessToken, upsertConflict = "$column,user_id",
                    ignoreDuplicates = false, returnRepresentation = false)
            }
        }.onFailure { account.setToast(account.message(it)) }
        // This runs whether the write succeeded or failed, so the counts shown come from a fresh
        // reload.
        onDone()
    }
}

/** Signed out: opens sign-in and returns true, so the caller stops there. */
fun needLogin(): Boolean {
    // When already signed in, the caller goes on without any navigation.
    if (TovApp.account.signedIn) return false
    // Sign-in is opened here. The caller must return as soon as this gives true.
    Nav.push(Route.Login)
    return true
}

// =====================================================================
// User lyrics
// =====================================================================

/** Top lyrics card with other versions behind a toggle, plus a hint to post lyrics. */
@Composable
fun UserLyrics(song: Song) {
    // null means the list is still loading. An empty list covers both "no lyrics" and a failed
    // fetch.
    var rows by remember { mutableStateOf<List<Voted>?>(null) }
    // Despite its name, this selects nothing. It is a reload counter: each LyricCard vote bumps
    // it, and because it is a key of the fetch effect below, the list is fetched again.
    var selectedIndex by remember { mutableIntStateOf(0) }
    var showAll by remember { mutableStateOf(false) }
    // The flag is kept as a MutableState object so lyricsSearchEffect and dismissAndInvoke can
    // write it. The delegated needsAttention gives direct reads and writes inside this composable.
    val attention = remember { mutableStateOf(false) }
    var needsAttention by attention
    // When signed out, the song id is stored in LyricsEntry.pending before sign-in opens, so the
    // effect below can finish the trip afterwards.
    val post: () -> Unit = {
        if (TovApp.account.signedIn) Nav.push(Route.Lyrics(song.id))
        else { LyricsEntry.pending = song.id; Nav.push(Route.Login) }
    }
    // Once the user signs in, a pending lyrics entry for this song
    // completes by itself and opens the lyrics post screen.
    val signedInNow = TovApp.account.signedIn
    // The key is the sign-in state, so this runs on first show and again after each sign-in
    // change.
    LaunchedEffect(signedInNow) {
        if (TovApp.account.signedIn && LyricsEntry.pending == song.id) {
            // pending is cleared before navigating, so the lyrics screen opens only once per
            // request.
            LyricsEntry.pending = null
            Nav.push(Route.Lyrics(song.id))
        }
    }
    // The song needs a lyrics hint once the user comes back from searching its lyrics; re-runs
    // only when the owner or the song changes.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer comes from lyricsSearchEffect, and disposal removes it whenever the owner or
    // the song changes.
    DisposableEffect(lifecycleOwner, song.id) { lyricsSearchEffect(lifecycleOwner, song, attention, this) }
    val ctx = LocalContext.current
    // The searched marker is set before the browser opens, so the ON_RESUME check matches this
    // song when the user comes back.
    val search: () -> Unit = {
        LyricsEntry.searched = song.id
        openUrl(ctx, "https://duckduckgo.com/?q=" + Uri.encode("${song.title} ${song.artist} " + t("歌词", "lyrics")))
    }

    // Keyed on the song, the reload counter and the sign-in state, because the user's stance and
    // ownership in each row depend on who is signed in.
    LaunchedEffect(song.id, selectedIndex, TovApp.account.signedIn) {
        // Any failure gives an empty list, so the screen shows the "no lyrics" card instead of
        // loading forever.
        rows = runCatching {
            val arr = TovApp.account.call("branetia_song_lyrics", JSONObject().put("p_song_id", song.id)) as? JSONArray
            // Hidden versions are dropped, and sorting by net votes descending puts the top-voted
            // version at r[0]. The sort is stable, so tied versions keep the server's order.
            arr.objects().map { Voted(it) }.filter { it.o.optString("status") != "hidden" }
                .sortedWith(ScoreDescending())
        }.getOrDefault(emptyList())
    }

    SectionTitle(t("歌词", "Lyrics"))
    when (val r = rows) {
        // The spinner shows only until the first fetch finishes. Later reloads keep the old rows
        // visible.
        null -> Loading()
        else -> if (r.isEmpty()) {
            // The empty-state card draws a 2dp border when the user has just come back from a
            // lyrics search, and a 1dp border otherwise.
            Column(Modifier.padding(horizontal = 16.dp).fillMaxWidth()
                .border(BorderStroke(if (needsAttention) 2.dp else 1.dp, T.primary), RoundedCornerShape(12.dp))
                .background(T.soft, RoundedCornerShape(12.dp)).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(t("这首歌还没有歌词", "No lyrics for this song yet"), color = T.text, fontWeight = FontWeight.SemiBold, style = T.sans(16))
                Text(t("会唱、或在外网找到了，贴上来大家都能看到。原词、翻译、改编都可以，什么语言都行。", "Know it by heart, or found it online? Post it so everyone can see. Original, translation or adaptation — any language."),
                    color = T.text2, style = T.sans(13))
                PrimaryButton(t("发布歌词", "Post lyrics"), Modifier.fillMaxWidth(), onClick = post)
                TextButton(onClick = search) { Text(t("在网上找歌词", "Search the lyrics online"), color = T.primary) }
            }
        } else {
            // A passive hint to post lyrics, with Post / Later buttons.
            if (needsAttention) {
                Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp).fillMaxWidth()
                    .background(T.soft, RoundedCornerShape(10.dp)).padding(start = 12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(t("找到歌词了？贴到这里发布，下一个人就不用再找。", "Found the lyrics? Post them here so the next person doesn’t have to search."),
                        Modifier.weight(1f), color = T.text, style = T.sans(13))
                    // Both buttons clear the hint until the next return from a lyrics search.
                    TextButton(onClick = { dismissAndInvoke(post, attention) }) { Text(t("去发布歌词", "Post lyrics"), fontSize = 12.sp) }
                    // "Later" only clears the flag. The next return from a lyrics search for this
                    // song raises it again.
                    TextButton(onClick = { needsAttention = false }) {
                        Text(t("稍后", "Later"), color = T.text3, fontSize = 12.sp)
                    }
                }
            }
            // After the sort, r[0] is the version with the highest net votes. Its vote bar reloads
            // the list by bumping the counter.
            LyricCard(r[0]) { selectedIndex += 1 }
            // The toggle appears only when there is at least one other version. Its label counts
            // the versions beyond the top one, so three rows show "(2)".
            if (r.size > 1) {
                TextButton(onClick = { showAll = !showAll }, Modifier.padding(horizontal = 8.dp)) {
                    Text(if (showAll) t("收起其他版本", "Hide other versions")
                         else t("其他版本（${r.size - 1}）", "Other versions (${r.size - 1})"), color = T.primary)
                }
                // Expanded versions appear in the same score order, each with its own vote bar.
                if (showAll) r.drop(1).forEach { LyricCard(it) { selectedIndex += 1 } }
            }
        }
    }
    // Posting another version stays reachable when lyrics already exist.
    if (rows?.isNotEmpty() == true)
        // This is the same post action as the empty-state button, so the sign-in handoff applies
        // here too.
        SecondaryButton(t("发布我的歌词", "Post my lyrics"), Modifier.padding(horizontal = 16.dp, vertical = 8.dp), onClick = post)
}

/**
 * Shows a ranked list: "users" loads contributors from the backend, and any other type uses the
 * song branch when it is exactly "songs".
 */
@Composable
fun ChartScreen(type: String) = Column(Modifier.fillMaxSize()) {
    TopBar(if (type == "users") t("贡献榜", "Contributor ranking") else t("歌曲热度榜", "Song popularity chart"))
    // Each row is wrapped in its own MutableState holding one JSONObject. null means still
    // loading.
    var rows by remember { mutableStateOf<List<MutableState<JSONObject>>?>(null) }
    val context = LocalContext.current
    // This runs again only when the chart type changes.
    LaunchedEffect(type) {
        // Songs rank by locally cached listen counts; users come from the backend.
        if (type == "songs") {
            // Songs missing from the catalog are dropped, so the chart can hold fewer than 30 rows.
            // Ranks come from the list position, so they stay continuous.
            rows = SongListens(context).top(30).mapNotNull { (id, count) ->
                TovApp.catalog.byId[id]?.let { s -> mutableStateOf(JSONObject()
                    .put("name", s.title)
                    .put("subtitle", s.artist)
                    .put("count", count)) }
            }
        } else {
            // A failed call or a non-array reply leads to an empty list and the "Nothing here yet"
            // message.
            rows = runCatching {
                val arr = TovApp.account.call("branetia_chart_users", null) as? JSONArray
                arr.objects().map { mutableStateOf(it) }
            }.getOrDefault(emptyList())
        }
    }
    // If type is neither "songs" nor "users", rows stays null and the spinner keeps showing.
    when (val r = rows) {
        null -> Loading()
        else -> if (r.isEmpty()) Empty(t("还没有内容", "Nothing here yet")) else LazyColumn {
            // The rank is the list index plus one, so the first row shows 1.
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
                        // Song rows fill name. User rows have no name, so the username is shown
                        // instead.
                        Text(o.optString("name").ifEmpty { o.optString("username") }, color = T.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        // The subtitle is the artist for songs and show_name for users. If both
                        // are empty, the caption is left out.
                        val sub = o.optString("subtitle").ifEmpty { o.optString("show_name") }
                        if (sub.isNotEmpty()) Caption(sub)
                    }
                    // The count is labeled by chart type.
                    val count = o.optLong("count")
                    // Songs show a listen count. Users show an upload count, with English or
                    // Chinese word order chosen by L.en.
                    Caption(
                        if (type == "songs") t("总热度访问：$count", "Listens: $count")
                        else if (L.en) "$count uploads" else "上传 $count 个"
                    )
                }
                Divider(color = T.soft)
            }
        }
    }
}

/**
 * Thin accessors for the screens' state holders: each one only reads or writes the held value.
 */
private fun readLyricsList(s: MutableState<List<Voted>>) = s.value
private fun readLyricsCount(s: MutableIntState) = s.intValue
private fun readFlag(s: MutableState<Boolean>) = s.value
private fun writeFlag(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readAttention(s: MutableState<Boolean>) = s.value
private fun writeAttention(s: MutableState<Boolean>, v: Boolean) { s.value = v }

/** On return from the lyrics search for this song, clears the marker and sets the flag. */
private fun lyricsSearchEffect(
    lifecycle: LifecycleOwner,
    song: Song,
    attention: MutableState<Boolean>,
    scope: DisposableEffectScope
): DisposableEffectResult {
    // Only an ON_RESUME while the searched marker names this song counts. Resumes for other songs
    // or other reasons leave the flag untouched.
    val obs = LifecycleEventObserver { _, e ->
        if (e == Lifecycle.Event.ON_RESUME && LyricsEntry.searched == song.id) {
            // The marker is cleared first, so a later resume without a new search does not raise
            // the hint again.
            LyricsEntry.searched = null
            writeAttention(attention, true)
        }
    }
    // Registering on the owner's lifecycle means the check runs every time the screen comes back
    // to the foreground.
    lifecycle.lifecycle.addObserver(obs)
    // Removing the observer on dispose means a re-run for a new song or owner never leaves two
    // observers on the same lifecycle.
    return scope.onDispose { lifecycle.lifecycle.removeObserver(obs) }
}

private fun dismissAndInvoke(post: () -> Unit, attention: MutableState<Boolean>) {
    // The flag is cleared before posting, so only a later return from the search sets it again.
    writeAttention(attention, false)
    // post either opens the lyrics screen or stores the pending request and opens sign-in, as
    // defined in UserLyrics.
    post()
}

private fun readExpanded(s: MutableState<Boolean>) = s.value
private fun writeExpanded(s: MutableState<Boolean>, v: Boolean) { s.value = v }

/** One lyric with its vote bar; lyrics with five or more reports stay folded until expanded. */
@Composable
private fun LyricCard(v: Voted, reload: () -> Unit) {
    // Each card keeps its own fold state, which starts folded. It survives recomposition but not
    // leaving the composition.
    val expanded = remember { mutableStateOf(false) }
    // Five reports is the fold threshold: four reports still show the body, five show only "…".
    val hidden = v.reports >= 5
    Card {
        // A pinned lyric gets an extra Official tag above its header.
        if (v.o.optBoolean("pinned")) Row(Modifier.padding(bottom = 6.dp)) { Tag(t("官方", "Official"), T.gold) }
        // The header reads kind · language · author. An empty author still leaves the separators
        // in place.
        Text(
            "${kindName(v.o.optString("kind"))} · ${langName(v.o.optString("lang"))} · ${v.o.optString("author_name")}",
            style = T.sans(12), color = T.text2
        )
        // Expanding is one way. Once shown, the card has no control to fold it again.
        if (hidden && !readExpanded(expanded)) {
            TextButton(onClick = { writeExpanded(expanded, true) }) { Text("…") }
        } else {
            Text(v.o.optString("body"), style = T.sans(16), color = T.text,
                modifier = Modifier.padding(vertical = 8.dp))
            // JSON null comes back as the text "null", so that text and blank notes are both
            // skipped.
            val note = v.o.optString("note").takeIf { it.isNotBlank() && it != "null" }
            if (note != null) Text(note, style = T.sans(12), color = T.text2)
            // Only the first ten characters of created_at are shown.
            Caption(v.o.optString("created_at").take(10))
        }
        // Votes and reports go to the lyric tables. reload bumps UserLyrics' counter so the list
        // is fetched again.
        VoteBar(v, "branetia_lyric_votes", "lyric_id",
            "branetia_lyric_reports", reload)
    }
}

@Composable
fun LyricsEditScreen(songId: String) {
    // The song may be missing from the catalog. In that case the title line is empty and the
    // language defaults to zh-Hans.
    val song = TovApp.catalog.byId[songId]
    val account = TovApp.account
    val scope = rememberCoroutineScope()

    // Holds the signed-in user's existing lyrics for this song. It stays empty until the load
    // below finishes, and also if the load fails.
    val mine = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val kind = remember { mutableStateOf("original") }
    // Songs tagged "en" start with English selected. All other songs start with Simplified
    // Chinese.
    val lang = remember { mutableStateOf(if (song?.lang == "en") "en" else "zh-Hans") }
    val body = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }

    // Worked out again on every recomposition, so choosing a kind and language that match one of
    // the user's rows switches to edit mode. For example, with an original/en row saved, picking
    // translation shows Post, and going back to original/en shows Save changes and Delete.
    val existing = mine.value.firstOrNull {
        it.optString("kind") == kind.value && it.optString("lang") == lang.value
    }

    // The keyed Unit effect loads the user's rows once when the screen opens.
    LaunchedEffect(Unit) {
        mine.value = runCatching {
            // The song id is escaped before it goes into the query string.
            val esc = Account.esc(songId)
            account.write("rest/v1/branetia_lyrics?select=id,kind,lang,body,note&song_id=eq.$esc&user_id=eq.${account.session?.userId}", "GET")
                .let { it as? JSONArray }.objects()
        }.getOrDefault(emptyList())
    }
    // Whenever the matched row changes, the fields are reloaded from it. Switching to a pair with
    // no row clears both fields, which replaces any text typed so far.
    LaunchedEffect(existing) {
        body.value = existing?.optString("body") ?: ""
        // optString returns the text "null" for a JSON null
        note.value = existing?.optString("note")?.takeIf { it != "null" } ?: ""
    }

    Column(Modifier.fillMaxSize()) {
        TopBar(t("发布歌词", "Post lyrics"))
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text(song?.title.orEmpty(), style = T.serif(22), color = T.text)

            Text(t("类型", "Type"), style = T.sans(13), color = T.text2, modifier = Modifier.padding(top = 12.dp))
            Choices(listOf("original", "translation", "adaptation"), kind.value, { kindName(it) }) { kind.value = it }

            Text(t("语言", "Language"), style = T.sans(13), color = T.text2, modifier = Modifier.padding(top = 12.dp))
            Choices(LANGS.map { it.first }, lang.value, { langName(it) }) { lang.value = it }

            // The body is cut to 20,000 characters as the user types or pastes.
            OutlinedTextField(body.value, { body.value = it.take(20_000) }, label = { Text(t("歌词内容", "Lyrics")) },
                placeholder = { Text(t("原创作品，仅供教派内合法传唱。", "Original works, for lawful congregational singing.")) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 240.dp).padding(top = 12.dp))
            // The source note is cut to 300 characters and kept to a single line.
            OutlinedTextField(note.value, { note.value = it.take(300) }, label = { Text(t("来源 / 备注（选填）", "Source / note (optional)")) },
                singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))

            Text(t("发布即表示同意用户条款：只发你有权分享的内容。", "By posting you agree to our terms: only post what you have the right to share."),
                style = T.sans(12), color = T.text2, modifier = Modifier.padding(top = 8.dp))

            Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                val label = if (existing != null) t("保存修改", "Save changes") else t("发布", "Post")
                // The button needs at least 20 characters after trimming, so 19 letters plus
                // spaces stay disabled. It also stays off while busy.
                PrimaryButton(label, enabled = !busy.value && body.value.trim().length >= 20, onClick = {
                    lyricsEditSaveStarted(scope, busy, kind, lang, body, note, existing, account, songId)
                })
                // Delete is offered only when the chosen kind and language already match one of
                // the user's rows.
                if (existing != null) SecondaryButton(t("删除", "Delete"), onClick = {
                    lyricsEditDeleteLaunch(scope, account, existing)
                })
            }
        }
    }
}

@Composable
fun ObjectionScreen(songId: String) {
    // Either lookup can be null. The evaluation is passed on to submitObjection as it is.
    val song = TovApp.catalog.byId[songId]
    val evaluation = TovApp.catalog.evaluations[songId]
    val account = TovApp.account
    val scope = rememberCoroutineScope()
    // The objection targets the overall evaluation unless another part is picked.
    var choice by remember { mutableStateOf("overall") }
    var objection by remember { mutableStateOf("") }
    var detail by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        TopBar(t("我不同意", "I disagree"))
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text(song?.title.orEmpty(), color = T.text, style = T.serif(22))
            Text(t("针对哪一项", "Which part"), color = T.text2, style = T.sans(13), modifier = Modifier.padding(top = 12.dp))
            // The four targets are labeled through targetName.
            Choices(listOf("overall", "biblical", "focus", "clarity"), choice, ::targetName) { choice = it }
            OutlinedTextField(
                value = objection,
                onValueChange = { objection = it.take(2000) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp).padding(top = 12.dp),
                label = { Text(t("你的理由", "Your reason")) })
            OutlinedTextField(
                value = detail,
                onValueChange = { detail = it.take(200) },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                label = { Text(t("依据经文（非必填）", "Scripture (optional)")) },
                singleLine = true)
            Text(t("会公开显示，大家可以投支持 / 不支持。", "This is public; others can agree or disagree."),
                color = T.text2, style = T.sans(12), modifier = Modifier.padding(top = 8.dp))
            // At least 10 characters after trimming are needed, and the button is off while a
            // submit is running.
            PrimaryButton(t("提交", "Submit"), Modifier.padding(top = 12.dp), enabled = !submitting && objection.trim().length >= 10) {
                // The flag is set before the coroutine starts, so a quick second tap finds the
                // button disabled. submitObjection is given a callback that clears it.
                submitting = true
                scope.launch {
                    submitObjection(account, songId, evaluation, choice, objection, detail) { submitting = false }
                }
            }
        }
    }
}

/** "Submit a song" — two routes: report a missing song, or suggest a new one (originals welcome). */
@Composable
fun SubmitScreen() {
    val account = TovApp.account
    val scope = rememberCoroutineScope()

    // Only "missing" and "new" are offered as choices.
    val choice = remember { mutableStateOf("missing") } // missing | new
    val title = remember { mutableStateOf("") }
    val artist = remember { mutableStateOf("") }
    val link = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    // The email starts with the session's address, or empty when signed out.
    val email = remember { mutableStateOf(account.session?.email ?: "") }
    val sending = remember { mutableStateOf(false) }
    val submitted = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        TopBar(t("提交诗歌", "Submit a song"))
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            // After a successful submit, a thank-you view replaces the form.
            if (submitted.value) {
                Text(
                    t("收到了，谢谢！我们会尽快处理。", "Got it — thank you! We’ll look at it soon."),
                    color = T.text, style = T.sans(16),
                )
                // "Submit another" clears the four song fields but keeps the chosen route and the
                // email.
                SecondaryButton(
                    t("再提交一首", "Submit another"), onClick = {
                        submitted.value = false; title.value = ""; artist.value = ""; link.value = ""; notes.value = ""
                    }, modifier = Modifier.padding(top = 12.dp),
                )
            } else {
                Choices(
                    options = listOf("missing", "new"),
                    selected = choice.value,
                    label = {
                        if (it == "new") t("推荐一首新歌（包括原创）", "Suggest a new song (originals welcome)")
                        else t("找不到这首歌，希望收录", "I can’t find this song — please add it")
                    },
                    onPick = { choice.value = it },
                )

                // Field cuts each entry to 300 characters. An asterisk marks the title as the only
                // required field.
                Field(title.value, { title.value = it }, t("歌名 *", "Title *"))
                Field(artist.value, { artist.value = it }, t("音乐人 / 出处", "Artist / source"))
                Field(link.value, { link.value = it }, t("链接（YouTube、官网等）", "Link (YouTube, website…)"), KeyboardType.Uri)
                OutlinedTextField(
                    value = notes.value, onValueChange = { notes.value = it.take(2000) },
                    label = { Text(t("补充说明", "Notes")) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 100.dp).padding(top = 8.dp),
                )
                Field(
                    email.value, { email.value = it },
                    t("邮箱（选填，收录后通知你）", "Email (optional, we’ll tell you when it’s added)"),
                    KeyboardType.Email,
                )

                // The button needs a title that is not blank, and it stays disabled while sending.
                PrimaryButton(
                    t("提交", "Submit"),
                    modifier = Modifier.padding(top = 12.dp),
                    enabled = !sending.value && title.value.isNotBlank(),
                    onClick = {
                        // The button stays disabled until submitSong returns, so a second tap
                        // can't send a duplicate; the thank-you view appears once it succeeds.
                        submitScreenLaunch(scope, sending, account, choice, title, artist, link, notes, email, submitted)
                    },
                )
            }
        }
    }
}

/**
 * Read and write accessors for SubmitScreen's states. Each one only reads or sets the held value.
 */
internal fun submitScreenChoice(state: MutableState<String>): String = state.value
internal fun submitScreenTitle(state: MutableState<String>): String = state.value
internal fun submitScreenArtist(state: MutableState<String>): String = state.value
internal fun submitScreenLink(state: MutableState<String>): String = state.value
internal fun submitScreenNotes(state: MutableState<String>): String = state.value
internal fun submitScreenEmail(state: MutableState<String>): String = state.value
private fun submitScreenSending(state: MutableState<Boolean>): Boolean = state.value
internal fun setSubmitScreenSending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun submitScreenSubmitted(state: MutableState<Boolean>): Boolean = state.value
internal fun setSubmitScreenSubmitted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
/**
 * Marks the submit as running, then runs submitSong on the given scope with the six text states,
 * the submitted flag and the running flag.
 */
private fun submitScreenLaunch(scope: CoroutineScope, sending: MutableState<Boolean>, account: Account, kind: MutableState<String>, title: MutableState<String>, artist: MutableState<String>, link: MutableState<String>, notes: MutableState<String>, email: MutableState<String>, submitted: MutableState<Boolean>) {
                    // The flag is set on the caller's thread before the launch, so the button is
                    // already disabled when the coroutine starts.
                    sending.value = true
                    scope.launch {
                        // submitSong receives the states themselves, not copies of their values,
                        // so it reads the fields and sets the submitted and sending flags.
                        submitSong(account, kind, title, artist, link, notes, email, submitted, sending)
                    }
                }
/**
 * A single-line outlined text field with a label and a chosen keyboard type, used for the short
 * fields of the submit form.
 */
@Composable
fun Field(v: String, on: (String) -> Unit, label: String, keyboardType: KeyboardType = KeyboardType.Text) {
    // Input is capped at 300 characters before it reaches the caller.
    val onValueChange: (String) -> Unit = remember(on) { { it: String -> on(it.take(300)) } }
    OutlinedTextField(
        value = v,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        readOnly = false,
        label = { Text(label) },
        isError = false,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true
    )
}
/**
 * Setters for the state holders of UserLyrics, LyricsEditScreen, the objection screens and
 * SubmitScreen. Each one only assigns the given value.
 */
private fun userLyricsSetRows(state: MutableState<List<Voted>>, value: List<Voted>) {
    state.value = value
}
private fun userLyricsSetSelectedIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}
private fun lyricsEditSetMine(state: MutableState<List<JSONObject>>, value: List<JSONObject>) {
    state.value = value
}
private fun lyricsEditSetKind(state: MutableState<String>, value: String) {
    state.value = value
}
private fun lyricsEditSetLang(state: MutableState<String>, value: String) {
    state.value = value
}
private fun lyricsEditSetBody(state: MutableState<String>, value: String) {
    state.value = value
}
private fun lyricsEditSetNote(state: MutableState<String>, value: String) {
    state.value = value
}
private fun objectionsSetVotes(state: MutableState<List<Voted>>, value: List<Voted>) {
    state.value = value
}
private fun objectionsSetTick(state: MutableIntState, value: Int) {
    state.intValue = value
}
private fun objectionScreenSetChoice(state: MutableState<String>, value: String) {
    state.value = value
}
private fun objectionScreenSetObjection(state: MutableState<String>, value: String) {
    state.value = value
}
private fun objectionScreenSetDetail(state: MutableState<String>, value: String) {
    state.value = value
}
private fun setSubmitScreenChoice(state: MutableState<String>, value: String) {
    state.value = value
}
private fun setSubmitScreenTitle(state: MutableState<String>, value: String) {
    state.value = value
}
private fun setSubmitScreenArtist(state: MutableState<String>, value: String) {
    state.value = value
}
private fun setSubmitScreenLink(state: MutableState<String>, value: String) {
    state.value = value
}
private fun setSubmitScreenNotes(state: MutableState<String>, value: String) {
    state.value = value
}
private fun setSubmitScreenEmail(state: MutableState<String>, value: String) {
    state.value = value
}
/**
 * An internal alias that forwards straight to submitScreenLaunch with the same arguments.
 */
internal fun submitScreenAction(scope: CoroutineScope, sending: MutableState<Boolean>, account: Account, kind: MutableState<String>, title: MutableState<String>, artist: MutableState<String>, link: MutableState<String>, notes: MutableState<String>, email: MutableState<String>, submitted: MutableState<Boolean>)
    = submitScreenLaunch(scope, sending, account, kind, title, artist, link, notes, email, submitted)
/**
 * An internal alias that forwards to castVote, passing the tapped stance as d.
 */
internal fun voteBarAction(voted: Voted, stance: Int, account: Account, table: String, column: String, filter: String, scope: CoroutineScope, onDone: () -> Unit)
    = castVote(voted, stance, account, table, column, filter, scope, onDone)
/**
 * Private composable wrappers that forward their arguments unchanged to the public or private
 * composables of the same name.
 */
@Composable
private fun choicesRecompose(options: List<String>, selected: String, label: (String) -> String, onPick: (String) -> Unit) = Choices(options, selected, label, onPick)
@Composable
private fun fieldRecompose(v: String, on: (String) -> Unit, label: String, keyboardType: KeyboardType) = Field(v, on, label, keyboardType)
@Composable
private fun lyricCardRecompose(voted: Voted, reload: () -> Unit) = LyricCard(voted, reload)
@Composable
private fun lyricsEditScreenRecompose(songId: String) = LyricsEditScreen(songId)
@Composable
private fun objectionScreenRecompose(songId: String) = ObjectionScreen(songId)
@Composable
private fun objectionsRecompose(song: Song, evaluation: Evaluation) = Objections(song, evaluation)
@Composable
private fun userLyricsRecompose(song: Song) = UserLyrics(song)
@Composable
private fun voteBarRecompose(voted: Voted, table: String, column: String, reportTable: String, onDone: () -> Unit) = VoteBar(voted, table, column, reportTable, onDone)
