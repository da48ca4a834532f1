package com.branetia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.branetia.app.TovApp
import com.branetia.app.data.Account
import com.branetia.app.data.objects

import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
fun LyricsEditScreen(songId: String) {
    val song = TovApp.catalog.byId[songId]
    val account = TovApp.account
    val scope = rememberCoroutineScope()

    val mine = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val kind = remember { mutableStateOf("original") }
    // Defaults to "en" only for English songs; any other or unknown song starts on "zh-Hans".
    val lang = remember { mutableStateOf(if (song?.lang == "en") "en" else "zh-Hans") }
    val body = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }

    // The user's row for the selected type and language; when present, saving patches it instead
    // of posting a new one.
    val existing = mine.value.firstOrNull {
        it.optString("kind") == kind.value && it.optString("lang") == lang.value
    }

    LaunchedEffect(Unit) {
        // A failed request or a non-array reply leaves the list empty, so the screen offers a new
        // post.
        mine.value = runCatching {
            val esc = Account.esc(songId)
            account.write("rest/v1/branetia_lyrics?select=id,kind,lang,body,note&song_id=eq.$esc&user_id=eq.${account.session?.userId}", "GET")
                .let { it as? org.json.JSONArray }.objects()
        }.getOrDefault(emptyList())
    }
    // Keyed on the matched row, so switching type or language loads that row's text, or clears
    // both fields when the user has no row for the pair.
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

            // Input beyond 20,000 characters is cut off; the note is capped at 300.
            OutlinedTextField(body.value, { body.value = it.take(20_000) }, label = { Text(t("歌词内容", "Lyrics")) },
                placeholder = { Text(t("原创作品，仅供教派内合法传唱。", "Original works, for lawful congregational singing.")) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 240.dp).padding(top = 12.dp))
            OutlinedTextField(note.value, { note.value = it.take(300) }, label = { Text(t("来源 / 备注（选填）", "Source / note (optional)")) },
                singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))

            Text(t("发布即表示同意用户条款：只发你有权分享的内容。", "By posting you agree to our terms: only post what you have the right to share."),
                style = T.sans(12), color = T.text2, modifier = Modifier.padding(top = 8.dp))

            Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                val label = if (existing != null) t("保存修改", "Save changes") else t("发布", "Post")
                // Needs at least 20 characters after trimming, and stays disabled while a save
                // runs.
                PrimaryButton(label, enabled = !busy.value && body.value.trim().length >= 20, onClick = {
                    busy.value = true
                    scope.launch {
                        runCatching {
                            // A blank note is sent as JSON null rather than an empty string.
                            val curNote = note.value.trim().ifEmpty { null }
                            val payload = JSONObject().apply {
                                // An edit sends only body, note and status; song, type and
                                // language stay fixed, and status goes back to "pending".
                                if (existing != null) { put("body", body.value.trim()); put("note", curNote ?: JSONObject.NULL); put("status", "pending") }
                                else { put("song_id", songId); put("kind", kind.value); put("lang", lang.value); put("body", body.value.trim()); put("note", curNote ?: JSONObject.NULL) }
                            }
                            if (existing != null) account.write("rest/v1/branetia_lyrics?id=eq.${existing.optString("id")}", "PATCH", payload)
                            else account.write("rest/v1/branetia_lyrics", "POST", payload)
                        }
                        // Runs after runCatching, so the button re-enables even when the write
                        // fails.
                        busy.value = false
                    }
                })
                if (existing != null) SecondaryButton(t("删除", "Delete"), onClick = {
                    scope.launch {
                        runCatching {
                            account.write("rest/v1/branetia_lyrics?id=eq.${existing.optString("id")}", "DELETE")
                        }
                    }
                })
            }
        }
    }
}
