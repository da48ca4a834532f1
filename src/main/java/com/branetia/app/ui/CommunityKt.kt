/*
 * Lyrics saving and deleting, objection filing, and the objections panel for a song review. A save
 * first raises a busy flag, then launches a coroutine that posts a new lyrics row or patches an
 * existing one, and clears the flag once the write has finished. Every write job pops the
 * navigation stack when it succeeds and shows a toast built from the error when it fails. The
 * panel loads the song's objections through a remote call and renders each one as a card. It
 * refetches whenever a vote bar reports a change.
 */
package com.branetia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.branetia.app.TovApp
import com.branetia.app.data.Account
import com.branetia.app.data.Evaluation
import com.branetia.app.data.Song
import com.branetia.app.data.objects
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

private fun lyricsEditMine(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

fun lyricsEditKind(state: MutableState<String>): String = state.value

fun lyricsEditLang(state: MutableState<String>): String = state.value

fun lyricsEditBody(state: MutableState<String>): String = state.value

fun lyricsEditNote(state: MutableState<String>): String = state.value

private fun lyricsEditBusy(state: MutableState<Boolean>): Boolean = state.value

fun setLyricsEditBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun lyricsEditSaveStarted(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    kind: MutableState<String>,
    lang: MutableState<String>,
    body: MutableState<String>,
    note: MutableState<String>,
    existing: JSONObject?,
    account: Account,
    songId: String,
) {
    // The flag is raised before the coroutine starts, so it is already set when this returns;
    // lyricsEditSaveJob clears it when the write ends, whether the write succeeded or failed.
    setLyricsEditBusy(busy, true)
    scope.launch { lyricsEditSaveJob(kind, lang, body, note, existing, account, songId, busy) }
}

/**
 * Unlike saving, deleting touches no busy flag, so the caller gets no signal while the request is
 * in flight.
 */
fun lyricsEditDeleteLaunch(scope: CoroutineScope, account: Account, lyric: JSONObject) {
    scope.launch { lyricsEditDeleteJob(account, lyric) }
}

@Composable
fun Choices(options: List<String>, selected: String, label: (String) -> String, onPick: (String) -> Unit) {
    // Chips wrap onto new lines as needed; a chip shows as selected only when its option equals
    // selected, and the caller must update selected from onPick for the highlight to move.
    FlowRow(modifier = Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { onPick(option) }, label = { Text(label(option)) })
        }
    }
}

/**
 * Any key other than these three, including the empty string that optString returns for a missing
 * target, falls through to the overall label.
 */
fun targetName(k: String) = when (k) {
    "biblical" -> t("合乎圣经", "Biblical Accuracy")
    "clarity" -> t("神学表达清晰度", "Theological Clarity")
    "focus" -> t("神学焦点", "Theological Focus")
    else -> t("神学性总评", "Overall theology rating")
}

/**
 * Saves the lyrics screen's text: patches the user's row for this type and language when there is
 * one, else posts a new row; back to the song page once saved.
 */
suspend fun lyricsEditSaveJob(
    kind: MutableState<String>, lang: MutableState<String>, body: MutableState<String>, note: MutableState<String>,
    existing: JSONObject?, account: Account, songId: String, busy: MutableState<Boolean>,
) {
    runCatching {
        // A blank or whitespace-only note becomes null and is sent as JSON null, so the column is
        // cleared rather than set to an empty string.
        val curNote = note.value.trim().ifEmpty { null }
        val payload = JSONObject().apply {
            // A patch resends only body and note and resets status to "pending"; song_id, kind and
            // lang are written only when the row is first created.
            if (existing != null) { put("body", body.value.trim()); put("note", curNote ?: JSONObject.NULL); put("status", "pending") }
            else { put("song_id", songId); put("kind", kind.value); put("lang", lang.value); put("body", body.value.trim()); put("note", curNote ?: JSONObject.NULL) }
        }
        // The id=eq. query filter limits the PATCH to the row whose id came from existing.
        if (existing != null) account.write("rest/v1/branetia_lyrics?id=eq.${existing.optString("id")}", "PATCH", payload)
        else account.write("rest/v1/branetia_lyrics", "POST", payload)
    }.onSuccess { Nav.pop() }.onFailure { account.setToast(account.message(it)) }
    // This runs after runCatching in both outcomes, so the busy flag never stays set after a
    // thrown write error.
    setLyricsEditBusy(busy, false)
}

/** Deletes the user's lyrics row, then returns to the song page. */
suspend fun lyricsEditDeleteJob(account: Account, lyric: JSONObject) {
    // The DELETE sends no payload; the id filter alone selects the row.
    runCatching { account.write("rest/v1/branetia_lyrics?id=eq.${lyric.optString("id")}", "DELETE") }
        .onSuccess { Nav.pop() }.onFailure { account.setToast(account.message(it)) }
}

/** Files an objection to one part of the song's review; done runs after success and failure. */
suspend fun submitObjection(
    account: Account, songId: String, evaluation: Evaluation?, target: String, reason: String, scripture: String,
    done: () -> Unit,
) {
    runCatching {
        account.write("rest/v1/branetia_objections", "POST", JSONObject()
            .put("song_id", songId).put("target", target).put("reason", reason.trim())
            .put("scripture", scripture.trim().ifEmpty { null } ?: JSONObject.NULL)
            // The review version the objection answers, so a later re-rating can be told apart.
            .put("rubric_version", evaluation?.rubricVersion ?: JSONObject.NULL))
    }.onSuccess { Nav.pop() }.onFailure { account.setToast(account.message(it)) }
    // done runs after both outcomes, for example to clear the caller's busy flag.
    done()
}

/*
 * Objections panel: loads the objections for a song, lists them as cards
 * with vote bars, and offers the button for filing a new objection.
 */
@Composable
fun Objections(s: Song, ev: Evaluation) {
    // Null means the load has not finished, so no cards render; a failed call yields an empty list
    // instead.
    val rows = remember { mutableStateOf<List<Voted>?>(null) }
    var tick by remember { mutableIntStateOf(0) }
    // The load reruns when the song changes, when tick is bumped, or when sign-in state flips.
    LaunchedEffect(s.id, tick, TovApp.account.signedIn) {
        rows.value = runCatching {
            // Rows whose status is "hidden" are dropped, and any exception during the call or the
            // mapping leaves the list empty.
            val r = TovApp.account.call("branetia_song_objections", JSONObject().put("p_song_id", s.id))
            (r as? JSONArray).objects().map { Voted(it) }.filter { it.o.optString("status") != "hidden" }
        }.getOrElse { emptyList() }
    }
    SectionTitle(t("不同意这个评鉴？", "Disagree with this review?"))
    rows.value?.forEach { v ->
        var open by remember { mutableStateOf(false) }
        Card {
            Text(targetName(v.o.optString("target")) + " · " + v.o.optString("author_name"), color = T.text2, style = T.sans(12))
            // Heavily reported objections stay collapsed until the user opens them
            if (v.reports >= 5 && !open) {
                TextButton({ open = true }) { Text(t("已被举报，点此查看", "Reported — tap to view")) }
            } else {
                Text(v.o.optString("reason"), modifier = Modifier.padding(vertical = 6.dp), color = T.text, style = T.sans(15))
                // org.json's optString turns a JSON null into the text "null", so that string is
                // rejected along with blank values.
                v.o.optString("scripture").takeIf { it.isNotBlank() && it != "null" }?.let {
                    Text(t("经文：", "Scripture: ") + it, color = T.text2, style = T.sans(13))
                }
            }
            // The callback bumps tick, which restarts the LaunchedEffect and refetches every row
            // with fresh counts.
            VoteBar(v, "branetia_objection_agrees", "objection_id", "branetia_objection_reports") { tick++ }
        }
    }
    SecondaryButton(t("我不同意", "I disagree"), Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        // The objection route is pushed only when needLogin() returns false.
        if (!needLogin()) Nav.push(Route.Objection(s.id))
    }
}
