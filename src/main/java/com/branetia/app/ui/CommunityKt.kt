package com.branetia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.branetia.app.data.Account
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun lyricsEditLyricsList51(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

fun lyricsEditText54(state: MutableState<String>): String = state.value

fun lyricsEditText57(state: MutableState<String>): String = state.value

fun lyricsEditText60(state: MutableState<String>): String = state.value

fun lyricsEditText63(state: MutableState<String>): String = state.value

private fun lyricsEditFlag66(state: MutableState<Boolean>): Boolean = state.value

fun setLyricsEditFlag67(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun lyricsEditSaveStarted(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    title: MutableState<String>,
    content: MutableState<String>,
    author: MutableState<String>,
    why: MutableState<String>,
    lyric: JSONObject,
    account: Account,
    updatePath: String,
) {
    // The flag is set before launching, so it already reads true when this returns, even before
    // the coroutine starts running.
    setLyricsEditFlag67(saving, true)
    scope.launch { lyricsEditSaveJob(title, content, author, why, lyric, account, updatePath, saving) }
}

/**
 * Unlike save, this launches without touching any flag.
 */
private fun lyricsEditDeleteLaunch(scope: CoroutineScope, account: Account, lyric: JSONObject) {
    scope.launch { lyricsEditDeleteJob(account, lyric) }
}

@Composable
fun Choices(options: List<String>, selected: String, label: (String) -> String, onPick: (String) -> Unit) {
    // A chip is marked selected by string equality, so if selected matches no option none is
    // highlighted, and duplicate options all highlight together.
    FlowRow(modifier = Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { onPick(option) }, label = { Text(label(option)) })
        }
    }
}

/**
 * Any key other than the three listed, including an empty or unknown one, falls back to the
 * overall rating label.
 */
fun targetName(k: String) = when (k) {
    "biblical" -> t("合乎圣经", "Biblical Accuracy")
    "clarity" -> t("神学表达清晰度", "Theological Clarity")
    "focus" -> t("神学焦点", "Theological Focus")
    else -> t("神学性总评", "Overall theology rating")
}
