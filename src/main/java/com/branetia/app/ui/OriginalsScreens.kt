/*
 * Shows user-uploaded original songs in three screens: a feed, a single track and an upload/edit
 * form. A feed row opens the track through Nav, the track's Edit button opens the form with the
 * track's code, and the feed's upload button opens the form with null. Each screen keeps its own
 * remembered state and reaches the server through Originals and helpers such as loadFirstPage,
 * load and OriginalsEditAction. Failures surface through the shared account's toast or error text.
 * On the track page, the recording plays through a MediaPlayer held in state: it is made on the
 * first tap and paused when the app stops.
 */
package com.branetia.app.ui

import android.media.MediaPlayer
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.branetia.app.TovApp
import kotlinx.coroutines.launch
import org.json.JSONObject

/** A track's status in the user's language. */
private fun statusName(s: String) = when (s) {
    "published" -> t("已发布", "Published")
    "pending" -> t("审核中", "Under review")
    "hidden" -> t("已隐藏", "Hidden")
    else -> s
}

/**
 * One tappable track line that opens the track page by its "code". With status = true it also
 * shows the status tag, which only the owner's own list asks for.
 */
@Composable
private fun OriginalRow(o: JSONObject, status: Boolean = false) {
    Row(
        Modifier.fillMaxWidth().clickable { Nav.push(Route.Original(o.str("code"))) }.padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes the width left after the tag, so a long title is cut with an
        // ellipsis instead of pushing the tag off the row.
        Column(Modifier.weight(1f)) {
            Text(o.str("title"), color = T.text, style = T.sans(15, FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Empty parts are dropped before joining, so credits alone show as just the credits
            // with no stray " · ", and a track with neither gets no caption line at all.
            val sub = listOf(o.str("credits"), o.str("lang").let { if (it.isEmpty()) it else langName(it) }).filter { it.isNotEmpty() }
            if (sub.isNotEmpty()) Caption(sub.joinToString(" · "))
        }
        if (status) Tag(statusName(o.str("status")), T.gold)
    }
}

/** Originals feed: upload entry, my own tracks with their status, then everyone's, 50 at a time. */
@Composable
fun OriginalsScreen() {
    // The scope outlives single taps, so the "Load more" request keeps running after the click
    // handler returns.
    val scope = rememberCoroutineScope()
    // The public feed so far; each load appends to it.
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Whether another page can be fetched. It drives the "Load more" button and is set by the
    // loading helpers, not here.
    val more = remember { mutableStateOf(false) }
    // The signed-in user's own tracks, shown with their review status above the public feed.
    val mine = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Starts true so the feed shows a spinner instead of "No original songs yet" before the first
    // answer.
    val loading = remember { mutableStateOf(true) }
    // Runs once per entry into the composition. loading turns false only after loadFirstPage
    // returns, which is what separates "still loading" from "really empty".
    LaunchedEffect(Unit) {
        loadFirstPage(rows, more, mine)
        loading.value = false
    }
    Column(Modifier.fillMaxSize()) {
        TopBar(t("原创诗歌", "Original songs"))
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Card {
                Text(t("上传你写的诗歌：录音、歌词、和弦、歌谱。", "Share a song you wrote: recording, lyrics, chords, sheet music."), color = T.text, style = T.sans(14))
                PrimaryButton(t("上传我的歌", "Upload my song"), Modifier.padding(top = 10.dp)) {
                    // needLogin() decides whether to go on. A null code tells the edit screen to
                    // upload a new track.
                    if (!needLogin()) Nav.push(Route.OriginalEdit(null))
                }
            }
            if (mine.value.isNotEmpty()) {
                SectionTitle(t("我的作品", "My tracks"))
                mine.value.forEach { OriginalRow(it, status = true) }
            }
            SectionTitle(t("最新原创", "Latest originals"))
            // The empty message appears only after loading ends. The rows are drawn either way,
            // since an empty list draws nothing.
            if (loading.value) Loading()
            else if (rows.value.isEmpty()) Empty(t("还没有原创诗歌", "No original songs yet"))
            rows.value.forEach { OriginalRow(it) }
            // The button is shown only while more is true. The false argument marks this as a
            // follow-on page, unlike the first load.
            if (more.value) TextButton(onClick = { scope.launch { load(rows, more, mine, false) } }, modifier = Modifier.padding(horizontal = 8.dp)) {
                Text(t("加载更多", "Load more"), color = T.primary)
            }
        }
    }
}

/** One original: credits, language, recording played in place, lyrics/chords, sheets, report. */
@Composable
fun OriginalScreen(code: String) {
    // The account supplies the session for the ownership check and the toast used for load and
    // playback errors.
    val account = TovApp.account
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Null both while loading and when no track was found; loading tells the two apart.
    val song = remember { mutableStateOf<JSONObject?>(null) }
    val loading = remember { mutableStateOf(true) }
    val showChords = remember { mutableStateOf(false) }
    // Seeded from the server's "reported" flag. It switches the report button between reporting
    // and withdrawing.
    val reported = remember { mutableStateOf(false) }
    // The report reason is kept when the dialog closes, so reopening it shows the last text typed.
    val reason = remember { mutableStateOf("") }
    val asking = remember { mutableStateOf(false) }
    // Created lazily on the first Play tap and shared by the button, the stop observer and the
    // disposer.
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val playing = remember { mutableStateOf(false) }

    // Keyed on code, so a different track reloads. loading is cleared on success and failure
    // alike, so a failed or null fetch ends in "not found" instead of spinning forever.
    LaunchedEffect(code) {
        runCatching { Originals.get(code) }
            .onSuccess { song.value = it; reported.value = it?.optBoolean("reported") == true }
            .onFailure { account.setToast(account.message(it)) }
        loading.value = false
    }
    // The result of PlayerDisposer runs when this screen leaves the composition and is given the
    // same player state the button fills.
    DisposableEffect(Unit) { PlayerDisposer(player) }
    // Leaving the app pauses the recording.
    val owner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a new observer. ObserverDisposer is the
    // dispose result, so the observer is tied to this screen's stay in the composition.
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_STOP && playing.value) { player.value?.pause(); playing.value = false }
        }
        owner.lifecycle.addObserver(observer)
        ObserverDisposer(owner, observer)
    }

    val o = song.value
    // str gives a string while userId is null without a session, so a signed-out user never counts
    // as the owner. That hides Edit and the status tag and shows Report instead.
    val mine = o != null && o.str("user_id") == account.session?.userId
    Column(Modifier.fillMaxSize()) {
        // The bar title is empty until the track arrives.
        TopBar(o?.str("title").orEmpty()) {
            if (mine) TextButton(onClick = { Nav.push(Route.OriginalEdit(code)) }) { Text(t("编辑", "Edit"), color = T.primary) }
        }
        // A null track shows the spinner while loading and the not-found message after.
        if (o == null) {
            if (loading.value) Loading() else Empty(t("找不到这首原创", "This original was not found"))
        } else Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text(o.str("title"), style = T.serif(24), color = T.text)
            if (o.str("credits").isNotEmpty()) Text(o.str("credits"), style = T.sans(14), color = T.text2, modifier = Modifier.padding(top = 4.dp))
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (o.str("lang").isNotEmpty()) Tag(langName(o.str("lang")), T.primary)
                // Review status is shown only to the owner, as on the feed.
                if (mine) Tag(statusName(o.str("status")), T.gold)
            }

            // The Play button is shown only when the track has a recording path.
            val audio = o.str("audio_path")
            if (audio.isNotEmpty()) {
                PrimaryButton(if (playing.value) t("暂停", "Pause") else t("播放录音", "Play recording"), Modifier.padding(top = 12.dp)) {
                    val p = player.value
                    // There are three cases. With no player yet, one is built and prepared
                    // asynchronously; it starts, and playing becomes true, only in the prepared
                    // callback. While playing, the tap pauses. Otherwise the tap resumes the
                    // existing player.
                    when {
                        p == null -> player.value = MediaPlayer().apply {
                            setOnPreparedListener { it.start(); playing.value = true }
                            setOnCompletionListener { playing.value = false }
                            // Returning true marks the error as handled, so MediaPlayer does not
                            // also call the completion listener.
                            setOnErrorListener { _, _, _ ->
                                playing.value = false
                                account.setToast(t("录音播放失败", "Can’t play the recording"))
                                true
                            }
                            // setDataSource or prepareAsync can throw at once, for example on an
                            // unusable URL. That failure shows the same toast as a later playback
                            // error.
                            runCatching { setDataSource(Originals.url(audio)); prepareAsync() }
                                .onFailure { account.setToast(t("录音播放失败", "Can’t play the recording")) }
                        }
                        playing.value -> { p.pause(); playing.value = false }
                        else -> { p.start(); playing.value = true }
                    }
                }
            }

            // An empty chords field becomes null, which hides the lyrics/chords chip.
            // SongTextContent gets the same value along with the toggle.
            val chords = o.str("chords").ifEmpty { null }
            Row(Modifier.padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(t("歌词", "Lyrics"), style = T.sans(17, FontWeight.Bold), color = T.text, modifier = Modifier.weight(1f))
                if (chords != null) Chip(
                    if (showChords.value) t("看歌词", "Show lyrics") else t("看和弦", "Show chords"),
                    onClick = { showChords.value = !showChords.value },
                )
            }
            SongTextContent(chords, o, showChords)

            // Each path's label shows its extension in upper case. For example, a second path
            // ending in ".pdf" reads "Sheet 2 (PDF)"; a path with no dot shows the whole path.
            val sheets = Originals.paths(o)
            if (sheets.isNotEmpty()) {
                Text(t("歌谱", "Sheet music"), style = T.sans(17, FontWeight.Bold), color = T.text, modifier = Modifier.padding(top = 16.dp))
                sheets.forEachIndexed { i, p ->
                    Text(
                        t("歌谱 ${i + 1}（${p.substringAfterLast('.').uppercase()}）", "Sheet ${i + 1} (${p.substringAfterLast('.').uppercase()})"),
                        color = T.primary, style = T.sans(15),
                        modifier = Modifier.fillMaxWidth().clickable { openUrl(ctx, Originals.url(p)) }.padding(vertical = 8.dp),
                    )
                }
            }
            if (o.str("note").isNotEmpty()) Text(o.str("note"), style = T.sans(13), color = T.text2, modifier = Modifier.padding(top = 16.dp))

            // Owners get no report button. A signed-in user who has already reported withdraws at
            // once on tap; anyone else gets the reason dialog first.
            if (!mine) TextButton(onClick = {
                if (needLogin()) return@TextButton
                if (reported.value) scope.launch { withdrawReport(code, reported) } else asking.value = true
            }, modifier = Modifier.padding(top = 16.dp)) {
                Text(if (reported.value) t("已举报 · 撤销", "Reported · Withdraw") else t("举报", "Report"), color = T.text3, style = T.sans(13))
            }
        }
    }
    // The reason is capped at 300 characters as it is typed. Confirm stays disabled until the
    // reason has non-blank text, and it closes the dialog before the report request starts.
    if (asking.value) AlertDialog(
        onDismissRequest = { asking.value = false },
        title = { Text(t("举报这首原创", "Report this original"), style = T.sans(18, FontWeight.SemiBold)) },
        text = {
            OutlinedTextField(reason.value, { reason.value = it.take(300) }, label = { Text(t("原因", "Reason")) },
                modifier = Modifier.fillMaxWidth())
        },
        confirmButton = {
            TextButton(onClick = { asking.value = false; scope.launch { reportWithReason(code, reason, account, reported) } },
                enabled = reason.value.isNotBlank()) { Text(t("举报", "Report"), color = T.primary) }
        },
        dismissButton = { TextButton(onClick = { asking.value = false }) { Text(t("取消", "Cancel"), color = T.text2) } },
    )
}

/** Upload a new original (code == null) or edit one of mine. */
@Composable
fun OriginalEditScreen(code: String?) {
    // The account's error text is this form's message line. It is cleared on entry and set when
    // loading fails.
    val account = TovApp.account
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val existing = remember { mutableStateOf<JSONObject?>(null) }
    val title = remember { mutableStateOf("") }
    val credits = remember { mutableStateOf("") }
    // A new upload defaults its language to the interface language.
    val lang = remember { mutableStateOf(if (L.en) "en" else "zh-Hans") }
    val lyrics = remember { mutableStateOf("") }
    val chords = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    // The recording already on the server; null when there is none.
    val audioPath = remember { mutableStateOf<String?>(null) }
    // A newly picked recording, which takes the place of audioPath in the caption.
    val newAudio = remember { mutableStateOf<Uri?>(null) }
    // Sheets already on the server that are still kept.
    val scorePaths = remember { mutableStateOf<List<String>>(emptyList()) }
    // Newly picked sheet files not yet uploaded.
    val newScores = remember { mutableStateOf<List<Uri>>(emptyList()) }
    // Server sheets the user removed. They are passed to the save action together with the kept
    // ones.
    val dropped = remember { mutableStateOf<List<String>>(emptyList()) }
    // Progress text shown next to the spinner while busy.
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // True from the start for a new upload. When editing, it turns true only after a non-null
    // track has filled the fields, so Save cannot send a half-empty form.
    val loaded = remember { mutableStateOf(code == null) }
    val confirmDelete = remember { mutableStateOf(false) }

    // When the fetch returns null, loaded stays false and existing stays null, so Save and Delete
    // both stay unavailable.
    LaunchedEffect(code) {
        account.setError(null)
        if (code == null) return@LaunchedEffect
        runCatching { Originals.get(code) }.onSuccess { o ->
            existing.value = o
            if (o != null) {
                // An empty stored language keeps the interface default instead of leaving no
                // choice selected.
                title.value = o.str("title"); credits.value = o.str("credits"); lang.value = o.str("lang").ifEmpty { lang.value }
                lyrics.value = o.str("lyrics"); chords.value = o.str("chords"); note.value = o.str("note")
                // An empty audio_path becomes null, so the caption reads "None" instead of
                // "Uploaded".
                audioPath.value = o.str("audio_path").ifEmpty { null }; scorePaths.value = Originals.paths(o)
                loaded.value = true
            }
        }.onFailure { account.setError(account.message(it)) }
    }
    // A cancelled picker gives null and changes nothing. A new pick replaces any earlier one.
    val pickAudio = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) newAudio.value = uri }
    // Each pick is appended. Picking the same file twice lists it twice, and each Remove tap drops
    // one of the copies.
    val pickScore = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) newScores.value += uri }

    Column(Modifier.fillMaxSize()) {
        TopBar(if (code == null) t("上传原创", "Upload an original") else t("编辑原创", "Edit original"))
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Field(title.value, { title.value = it }, t("歌名 *", "Title *"))
            Field(credits.value, { credits.value = it }, t("词 / 曲 / 演唱", "Words / music / singer"))
            Text(t("语言", "Language"), style = T.sans(13), color = T.text2, modifier = Modifier.padding(top = 12.dp))
            Choices(LANGS.map { it.first }, lang.value, { langName(it) }) { lang.value = it }
            // Lyrics and chords are each cut to 20,000 characters as typed.
            OutlinedTextField(lyrics.value, { lyrics.value = it.take(20_000) }, label = { Text(t("歌词", "Lyrics")) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp).padding(top = 8.dp))
            // A monospace font keeps chord symbols lined up over the lyric text.
            OutlinedTextField(chords.value, { chords.value = it.take(20_000) }, label = { Text(t("和弦谱（选填）", "Chords (optional)")) },
                textStyle = T.sans(13).copy(fontFamily = FontFamily.Monospace),
                modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp).padding(top = 8.dp))
            Field(note.value, { note.value = it }, t("备注（选填）", "Note (optional)"))

            Text(t("录音", "Recording"), style = T.sans(17, FontWeight.Bold), color = T.text, modifier = Modifier.padding(top = 16.dp))
            // The caption shows a new pick's file name first, then "Uploaded" for a server
            // recording, then "None".
            Caption(newAudio.value?.let { Originals.fileName(ctx, it) }
                ?: if (audioPath.value != null) t("已上传", "Uploaded") else t("未选择", "None"))
            SecondaryButton(t("选择录音", "Pick a recording"), Modifier.padding(top = 4.dp), enabled = !busy.value) {
                pickAudio.launch(arrayOf("audio/*"))
            }

            Text(t("歌谱", "Sheet music"), style = T.sans(17, FontWeight.Bold), color = T.text, modifier = Modifier.padding(top = 16.dp))
            // Server sheets show by position, not by name, and renumber after a removal. Removing
            // one moves its path from the kept list to dropped.
            scorePaths.value.forEachIndexed { i, p ->
                SheetLine(t("歌谱 ${i + 1}", "Sheet ${i + 1}"), busy.value) { scorePaths.value -= p; dropped.value += p }
            }
            // A new sheet is removed from the pick list only, since nothing was uploaded for it.
            newScores.value.forEach { uri ->
                SheetLine(Originals.fileName(ctx, uri), busy.value) { newScores.value -= uri }
            }
            SecondaryButton(t("添加歌谱", "Add sheet music"), Modifier.padding(top = 4.dp), enabled = !busy.value) {
                pickScore.launch(arrayOf("application/pdf", "image/*"))
            }
            Caption(t("录音 20MB 以内（mp3、m4a、wav 等），歌谱 10MB 以内（PDF 或图片）。", "Recording up to 20 MB (mp3, m4a, wav…), sheet music up to 10 MB (PDF or image)."))
            Text(t("上传即表示你声明拥有这首歌的权利。", "By uploading you declare that you hold the rights to this song."),
                style = T.sans(12), color = T.text2, modifier = Modifier.padding(top = 8.dp))

            // The spinner row needs both busy and a non-empty status text.
            if (busy.value && status.value.isNotEmpty()) Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(color = T.primary, modifier = Modifier.size(18.dp))
                Text(status.value, color = T.text2, style = T.sans(14), modifier = Modifier.padding(start = 8.dp))
            }
            account.error?.let { Text(it, color = T.error, style = T.sans(14), modifier = Modifier.padding(top = 12.dp)) }

            Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Save needs a loaded form, no job running and a non-blank title.
                // OriginalsEditAction receives every field's state plus busy and status, and
                // builds the click handler from them.
                PrimaryButton(
                    t("保存", "Save"), enabled = loaded.value && !busy.value && title.value.isNotBlank(),
                    onClick = OriginalsEditAction(
                        account, scope, audioPath, code, newAudio, status, ctx, scorePaths, newScores,
                        title, credits, lang, lyrics, chords, note, existing, dropped, busy
                    ),
                )
                // Delete appears only once a server track has loaded.
                if (existing.value != null) SecondaryButton(t("删除", "Delete"), enabled = !busy.value) { confirmDelete.value = true }
            }
        }
    }
    // Deletion waits for this confirmation. The dialog closes before deleteOriginalEdit is
    // launched.
    if (confirmDelete.value) AlertDialog(
        onDismissRequest = { confirmDelete.value = false },
        title = { Text(t("删除这首原创？", "Delete this original?"), style = T.sans(18, FontWeight.SemiBold)) },
        text = { Text(t("录音和歌谱也会一并删除。", "Its recording and sheet music are deleted too.")) },
        confirmButton = {
            TextButton(onClick = { confirmDelete.value = false; scope.launch { deleteOriginalEdit(existing, account) } }) {
                Text(t("删除", "Delete"), color = T.error)
            }
        },
        dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text(t("取消", "Cancel"), color = T.text2) } },
    )
}

/**
 * One sheet line. Its Remove button is disabled while a save or delete is running, so the lists do
 * not change under the job.
 */
@Composable
private fun SheetLine(name: String, busy: Boolean, onRemove: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(name, color = T.text, style = T.sans(14), modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        TextButton(onClick = onRemove, enabled = !busy) { Text(t("移除", "Remove"), color = T.text3) }
    }
}
