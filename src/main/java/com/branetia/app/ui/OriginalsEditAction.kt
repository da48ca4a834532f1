/*
 * Bundles the edit screen's state into a callable whose invocation starts a save.
 * OriginalsEditAction forwards its fields to originalEditScreenSave, which launches
 * saveOriginalEdit in the given scope. The fields are shared MutableState objects, so the save
 * reads the edited values live when the coroutine runs. Status and busy updates are seen by
 * everything holding the same states.
 */
package com.branetia.app.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.branetia.app.data.Account

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Implements () -> Unit so it can be passed wherever a no-argument click handler is expected. It
 * holds no logic of its own.
 */
internal class OriginalsEditAction(
    val account: Account,
    val scope: CoroutineScope,
    val audioPath: MutableState<String?>,
    val code: String?,
    val newAudio: MutableState<Uri?>,
    val status: MutableState<String>,
    val ctx: Context,
    val scorePaths: MutableState<List<String>>,
    val newScores: MutableState<List<Uri>>,
    val title: MutableState<String>,
    val credits: MutableState<String>,
    val lang: MutableState<String>,
    val lyrics: MutableState<String>,
    val chords: MutableState<String>,
    val note: MutableState<String>,
    val existing: MutableState<JSONObject?>,
    val dropped: MutableState<List<String>>,
    val busy: MutableState<Boolean>
) : () -> Unit {
    /**
     * The argument order differs from both the constructor's and saveOriginalEdit's. Many
     * parameters share types, so swapping two of them would still compile.
     */
    override fun invoke() = originalEditScreenSave(
        account, scope, audioPath, code, newAudio, status, ctx, scorePaths, newScores,
        title, credits, lang, lyrics, chords, note, existing, dropped, busy
    )
}

/**
 * Marks the save as running (before the coroutine starts, so a second tap finds the button
 * disabled), clears the last error, then runs saveOriginalEdit, which clears the flag when done.
 */
internal fun originalEditScreenSave(
    account: Account, scope: CoroutineScope, audioPath: MutableState<String?>, code: String?,
    newAudio: MutableState<Uri?>, status: MutableState<String>, ctx: Context,
    scorePaths: MutableState<List<String>>, newScores: MutableState<List<Uri>>,
    title: MutableState<String>, credits: MutableState<String>, lang: MutableState<String>,
    lyrics: MutableState<String>, chords: MutableState<String>, note: MutableState<String>,
    existing: MutableState<JSONObject?>, dropped: MutableState<List<String>>, busy: MutableState<Boolean>
) {
    busy.value = true
    account.setError(null)
    scope.launch {
        saveOriginalEdit(
            code, existing, title, credits, lang, lyrics, chords, note, audioPath, newAudio,
            scorePaths, newScores, dropped, status, busy, account, ctx
        )
    }
}
