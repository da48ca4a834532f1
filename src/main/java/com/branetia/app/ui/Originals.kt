package com.branetia.app.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.branetia.app.TovApp
import com.branetia.app.data.Account
import com.branetia.app.data.objects
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// A text column of a row; a missing key or JSON null gives "" (optString would give "null").
fun JSONObject.str(key: String): String = if (isNull(key)) "" else optString(key)

// Access to the branetia_originals table and RPCs, plus uploading and deleting their files.
object Originals {
    val account: Account get() = TovApp.account
    val BASE = System.getProperty("branetia.server") ?: "https://app.example"

    // Accepted file extensions and the Content-Type each is uploaded with.
    val TYPES = mapOf(
        "mp3" to "audio/mpeg", "m4a" to "audio/mp4", "aac" to "audio/aac", "wav" to "audio/wav",
        "ogg" to "audio/ogg", "flac" to "audio/flac",
        "pdf" to "application/pdf", "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg",
    )

    // Where a stored file is served from
    fun url(path: String) = "$BASE/api/originals-file?path=${Account.esc(path)}"

    // One page of the feed; `before` is the paging cursor.
    suspend fun list(before: String?): List<JSONObject> {
        val body = JSONObject().put("lim", 50)
        if (before != null) body.put("before", before)
        return (account.call("branetia_originals_list", body) as? JSONArray).objects()
    }

    // One track by its code
    suspend fun get(code: String): JSONObject? =
        (account.call("branetia_original", JSONObject().put("p_code", code)) as? JSONArray).objects().firstOrNull()

    // The signed-in user's own tracks, newest first
    suspend fun mine(): List<JSONObject> {
        // Signed-out users get an empty list without any request being made.
        if (!account.signedIn) return emptyList()
        return (account.write("rest/v1/branetia_originals?select=code,title,status&order=created_at.desc", "GET")
            as? JSONArray).objects()
    }

    // Insert (code == null) or update a track row; returns the track's code.
    suspend fun save(row: JSONObject, code: String?): String? {
        if (code != null) {
            account.write("rest/v1/branetia_originals?code=eq.$code", "PATCH", row)
            return code
        }
        account.write("rest/v1/branetia_originals", "POST", row)
        // After the insert, the code is read back from the row with the highest id, not from the
        // POST response.
        return (account.write("rest/v1/branetia_originals?select=code&order=id.desc&limit=1", "GET") as? JSONArray)
            .objects().firstOrNull()?.optString("code")
    }

    // Delete the track row, then its stored files
    suspend fun delete(o: JSONObject) {
        // The row goes first; a failed file delete is swallowed and does not bring it back.
        account.write("rest/v1/branetia_originals?code=eq.${o.optString("code")}", "DELETE")
        // An empty audio_path is dropped; each score_paths entry is passed to deleteFile as it is.
        val files = listOfNotNull(o.str("audio_path").ifEmpty { null }) + paths(o)
        files.forEach { deleteFile(it) }
    }

    // Report or un-report a track
    suspend fun report(code: String, on: Boolean, reason: String) = account.write(
        "rest/v1/rpc/branetia_report_original", "POST",
        JSONObject().put("p_code", code).put("p_on", on).put("p_reason", reason)
    )

    // The track's score_paths out of its JSON row
    fun paths(o: JSONObject): List<String> {
        val arr = o.optJSONArray("score_paths") ?: return emptyList()
        // A non-string entry comes back as optString's text form of it.
        return (0 until arr.length()).map { arr.optString(it) }
    }

    // Upload a picked file, returning its stored path.
    suspend fun upload(ctx: Context, kind: String, uri: Uri): String {
        val name = fileName(ctx, uri)
        // Only the text after the last dot counts, lowercased, so "take.final.MP3" gives "mp3".
        val ext = name.substringAfterLast('.', "").lowercase()
        val ct = TYPES[ext] ?: throw Account.Failure(t("文件格式不支持", "Unsupported file type"))
        // The token is fetched before switching to the IO dispatcher and reused for the whole
        // upload.
        val token = account.freshToken()
        return withContext(Dispatchers.IO) {
            val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw Account.Failure(t("读不到文件", "Can’t read the file"))
            val maxMb = if (kind == "audio") 20 else 10
            // The size is compared in bytes, so an audio file may be up to 20 × 1024 × 1024 =
            // 20,971,520 bytes.
            if (bytes.size > maxMb * 1024 * 1024) {
                throw Account.Failure(
                    if (kind == "audio") t("录音超过 20MB", "Recording is over 20 MB")
                    else t("歌谱超过 10MB", "Sheet music is over 10 MB")
                )
            }
            val conn = (URL("$BASE/api/originals-file?kind=$kind")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 15_000
                readTimeout = 120_000
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", ct)
                // A fixed length sends the body without HttpURLConnection buffering a second copy;
                // the whole file is already held in memory as bytes.
                setFixedLengthStreamingMode(bytes.size)
            }
            val status: Int
            val body: String
            try {
                conn.outputStream.use { it.write(bytes) }
                status = conn.responseCode
                // On failure errorStream can be null, leaving body as "" so the status mapping below
                // still runs.
                body = (if (status == 200) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: ""
            } finally {
                conn.disconnect()
            }
            if (status != 200) {
                throw Account.Failure(
                    when (status) {
                        401 -> t("登录过期，请重新登录", "Sign-in expired, please sign in again")
                        413 -> t("文件太大", "File is too large")
                        415 -> t("文件格式不支持", "Unsupported file type")
                        else -> t("上传失败（$status）", "Upload failed ($status)")
                    }
                )
            }
            // A 200 response without a "path" field throws a JSONException, not Account.Failure.
            JSONObject(body).getString("path")
        }
    }

    // Best-effort delete of one stored file (used on track delete)
    suspend fun deleteFile(path: String) {
        // Without a token the delete is skipped with no error, so the stored files stay behind.
        val token = runCatching { account.freshToken() }.getOrNull() ?: return
        withContext(Dispatchers.IO) {
            try {
                val conn = (URL(url(path))
                    .openConnection() as HttpURLConnection).apply {
                    requestMethod = "DELETE"
                    setRequestProperty("Authorization", "Bearer $token")
                }
                // Reading responseCode is what sends the request; the status is ignored because
                // the delete is best-effort.
                try { conn.responseCode } finally { conn.disconnect() }
            } catch (e: Throwable) {
                // best-effort
            }
        }
    }

    // Display name of a picked content URI
    fun fileName(ctx: Context, uri: Uri): String {
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?.let { return it }
        // Used when the provider returns no row or no display name; an empty name then fails the
        // type check in upload.
        return uri.lastPathSegment ?: ""
    }
}
