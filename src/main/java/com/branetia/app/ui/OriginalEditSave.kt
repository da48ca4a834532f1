/*
 * Saves the edited original: it uploads any new recording and sheets, builds the row from the form
 * fields, saves it, deletes files no longer referenced and leaves the screen. Progress goes to
 * status. On an exception, files uploaded during this call are removed and the error is reported.
 * busy is cleared at the end.
 */
package com.branetia.app.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.branetia.app.data.Account

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun saveOriginalEdit(
    code: String?,
    existing: MutableState<JSONObject?>,
    title: MutableState<String>,
    credits: MutableState<String>,
    lang: MutableState<String>,
    lyrics: MutableState<String>,
    chords: MutableState<String>,
    note: MutableState<String>,
    audioPath: MutableState<String?>,
    newAudio: MutableState<Uri?>,
    scorePaths: MutableState<List<String>>,
    newScores: MutableState<List<Uri>>,
    dropped: MutableState<List<String>>,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
    account: Account,
    ctx: Context
) {
    // Holds only paths uploaded in this call, so the failure path never removes files the record
    // already referenced.
    val uploaded = ArrayList<String>()
    try {
        // Stays the stored recording's path unless a new recording is uploaded below.
        var uploadedAudio = audioPath.value
        newAudio.value?.let {
            status.value = t("正在上传录音…", "Uploading recording…")
            uploadedAudio = Originals.upload(ctx, "audio", it)
            uploaded += uploadedAudio!!
        }
        val finalScores = ArrayList(scorePaths.value)
        val scores = newScores.value
        for ((i, uri) in scores.withIndex()) {
            // With two new sheets the labels read 1/2, then 2/2.
            val label = "${i + 1}/${newScores.value.size}"
            status.value = t("正在上传歌谱 $label…", "Uploading sheet $label…")
            Originals.upload(ctx, "score", uri).also { uploaded += it; finalScores += it }
        }
        status.value = t("正在保存…", "Saving…")
        // Blank chords and an empty trimmed note become JSON null, so a note of two spaces is
        // stored as null rather than an empty string.
        val row = JSONObject()
            .put("title", title.value.trim())
            .put("credits", credits.value.trim())
            .put("lang", lang.value)
            .put("lyrics", lyrics.value.trim())
            .put("chords", chords.value.ifBlank { null } ?: JSONObject.NULL)
            .put("note", note.value.trim().ifEmpty { null } ?: JSONObject.NULL)
            .put("audio_path", uploadedAudio ?: JSONObject.NULL)
            .put("score_paths", JSONArray(finalScores))
            .put("declared", true)
        val saved = Originals.save(row, existing.value?.optString("code"))
        // Files no longer referenced: dropped scores and the recording that was replaced.
        val toDelete = dropped.value +
                listOfNotNull(if (newAudio.value != null) audioPath.value else null)
        // Deletion runs only after save returns, so a failed save leaves the old files in place.
        for (path in toDelete) Originals.deleteFile(path)
        Nav.pop()
        // Only a new record (no code) that save returned opens its screen after the editor is
        // popped.
        if (code == null && saved != null) Nav.push(Route.Original(saved))
    } catch (e: Exception) {
        // Remove whatever was uploaded before the failure.
        for (path in uploaded) Originals.deleteFile(path)
        status.value = ""
        account.setError(account.message(e))
    }
    busy.value = false
}
