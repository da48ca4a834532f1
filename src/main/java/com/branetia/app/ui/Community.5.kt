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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.branetia.app.TovApp
import kotlinx.coroutines.launch

@Composable
fun ObjectionScreen(songId: String) {
    // An unknown id leaves the title empty instead of failing.
    val song = TovApp.catalog.byId[songId]
    val evaluation = TovApp.catalog.evaluations[songId]
    val account = TovApp.account
    val scope = rememberCoroutineScope()
    // These keys are what gets submitted; the objection labels are only for display.
    var choice by remember { mutableStateOf("overall") }
    var objection by remember { mutableStateOf("") }
    var detail by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        TopBar(t("我不同意", "I disagree"))
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text(song?.title.orEmpty(), color = T.text, style = T.serif(22))
            Text(t("针对哪一项", "Which part"), color = T.text2, style = T.sans(13), modifier = Modifier.padding(top = 12.dp))
            Choices(listOf("overall", "biblical", "focus", "clarity"), choice, ::objectionLabel) { choice = it }
            // Input is cut to 2000 characters, so a longer paste is silently truncated.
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
            // Enabled only after at least 10 non-blank characters once trimmed, and never while a
            // submission is running, so repeated taps cannot send duplicates.
            PrimaryButton(t("提交", "Submit"), Modifier.padding(top = 12.dp), enabled = !submitting && objection.trim().length >= 10) {
                submitting = true
                scope.launch {
                    // The trailing callback is the only place that clears the submitting flag, so
                    // the button stays disabled until it runs.
                    submitObjection(account, songId, evaluation, choice, objection, detail) { submitting = false }
                }
            }
        }
    }
}
