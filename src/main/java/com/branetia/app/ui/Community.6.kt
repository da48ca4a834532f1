package com.branetia.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.branetia.app.TovApp
import kotlinx.coroutines.launch

/** "Submit a song" — two routes: report a missing song, or suggest a new one (originals welcome). */
@Composable
fun SubmitScreen() {
    val account = TovApp.account
    val scope = rememberCoroutineScope()

    // These strings must match the options passed to Choices below. Any value other than "new"
    // shows the "missing" label.
    var choice by remember { mutableStateOf("missing") } // missing | new
    var title by remember { mutableStateOf("") }
    var artist by remember { mutableStateOf("") }
    var link by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    // This is prefilled from the signed-in session, or empty without one. remember reads it only
    // once, so signing in later won't fill it.
    var email by remember { mutableStateOf(account.session?.email ?: "") }
    var sending by remember { mutableStateOf(false) }
    var submitted by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        TopBar(t("提交诗歌", "Submit a song"))
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            if (submitted) {
                Text(
                    t("收到了，谢谢！我们会尽快处理。", "Got it — thank you! We’ll look at it soon."),
                    color = T.text, style = T.sans(16),
                )
                // Only the song fields are cleared. The choice and email are kept, so someone
                // sending several songs doesn't retype their address.
                SecondaryButton(
                    t("再提交一首", "Submit another"), onClick = {
                        submitted = false; title = ""; artist = ""; link = ""; notes = ""
                    }, modifier = Modifier.padding(top = 12.dp),
                )
            } else {
                Choices(
                    options = listOf("missing", "new"),
                    selected = choice,
                    labelOf = {
                        if (it == "new") t("推荐一首新歌（包括原创）", "Suggest a new song (originals welcome)")
                        else t("找不到这首歌，希望收录", "I can’t find this song — please add it")
                    },
                    onSelect = { choice = it },
                )

                // Title is the only required field. A blank or whitespace-only title keeps Submit
                // disabled.
                Field(title, { title = it }, t("歌名 *", "Title *"))
                Field(artist, { artist = it }, t("音乐人 / 出处", "Artist / source"))
                Field(link, { link = it }, t("链接（YouTube、官网等）", "Link (YouTube, website…)"), KeyboardType.Uri)
                // Input is capped at 2000 characters, so a longer paste keeps just its first 2000.
                OutlinedTextField(
                    value = notes, onValueChange = { notes = it.take(2000) },
                    label = { Text(t("补充说明", "Notes")) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 100.dp).padding(top = 8.dp),
                )
                Field(
                    email, { email = it },
                    t("邮箱（选填，收录后通知你）", "Email (optional, we’ll tell you when it’s added)"),
                    KeyboardType.Email,
                )

                PrimaryButton(
                    t("提交", "Submit"),
                    modifier = Modifier.padding(top = 12.dp),
                    enabled = !sending && title.isNotBlank(),
                    onClick = {
                        scope.launch {
                            // The button stays disabled from here until submitSong returns, so a
                            // second tap can't send a duplicate while the first is in flight.
                            sending = true
                            submitSong(
                                account = account, choice = choice, title = title, artist = artist,
                                link = link, notes = notes, email = email,
                            )
                            sending = false
                            // The thank-you view appears once submitSong returns. Its return value
                            // is not checked here.
                            submitted = true
                        }
                    },
                )
            }
        }
    }
}
