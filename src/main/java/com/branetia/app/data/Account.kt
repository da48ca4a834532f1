/*
 * Keeps the signed-in session in shared preferences as Compose state and sends every backend call
 * through one path. http does the raw JSON exchange and turns 4xx/5xx answers into Failure, rest
 * adds a bearer token and retries once after a refresh on 401, and table builds upsert URLs and
 * Prefer headers. Sign-in steps run through attempt on a single-thread dispatcher, and a
 * successful sign-in runs merge, which joins the device's marks and playlists with the account's.
 * After that, each Store change reaches onLocalChange and is pushed on the same serial scope, so
 * pushes, sign-in and publishing never overlap.
 */
package com.branetia.app.data

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.branetia.app.ui.t
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The user's account on the backend (GoTrue-style sign-in, PostgREST-style tables and RPCs): the
 * session kept across restarts, backend calls with a fresh token, and sync of [Store] both ways.
 */
class Account(context: Context, private val store: Store) {
    /** [expiresAt] is in epoch seconds. */
    data class Session(
        val userId: String, val email: String?, val accessToken: String,
        val refreshToken: String, val expiresAt: Long, val name: String?,
    )

    /** A failure to show as is ([status] 0), or a backend answer with its HTTP status and error code. */
    open class Failure(message: String, val status: Int = 0, val code: String? = null) : Exception(message)

    /**
     * Holds only the serialized session under the key "session". save writes it, and load reads it
     * back when the object is built.
     */
    private val prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE)

    /**
     * Compose state, so screens recompose on sign-in, refresh and sign-out. Only save changes it.
     */
    var session by mutableStateOf(load()); private set
    val signedIn get() = session != null
    /**
     * toast takes short messages such as a failed merge. error holds the last sign-in failure from
     * attempt; it is cleared when the next attempt or a sign-out begins.
     */
    var toast by mutableStateOf<String?>(null)
    var error by mutableStateOf<String?>(null)

    /**
     * Without these JVM names, the two functions would clash with the setters Kotlin generates for
     * the toast and error properties.
     */
    @JvmName("postToast") fun setToast(s: String?) { toast = s }
    @JvmName("postError") fun setError(s: String?) { error = s }

    // Sign-in, sync pushes and publishing run one at a time, in the order they were asked for.
    @OptIn(ExperimentalCoroutinesApi::class)
    private val serial = Dispatchers.IO.limitedParallelism(1)
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later pushes still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + serial)

    companion object {
        // A JVM system property, when set, replaces the default server address.
        val base: String get() = System.getProperty("branetia.server") ?: "https://app.example"

        /** A value for a query string. */
        fun esc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

        /** A backend timestamp ("2026-12-18T13:05:00Z", "2026-12-18 13:05:00.5+00") in epoch ms. */
        fun time(s: String?): Long? {
            // Blank input and the literal text null both mean no time.
            if (s.isNullOrBlank() || s == "null") return null
            // Spaces become the T separator, and a bare two-digit offset at the end gains minutes,
            // so "+08" becomes "+08:00" as OffsetDateTime.parse requires. Text with no offset
            // fails that parse and is then read as a local time taken to be UTC. Anything still
            // unparsable gives null.
            val iso = s.trim().replace(' ', 'T').replace(Regex("([+-]\\d\\d)$"), "$1:00")
            return runCatching { OffsetDateTime.parse(iso).toInstant().toEpochMilli() }
                .recoverCatching { LocalDateTime.parse(iso).toInstant(ZoneOffset.UTC).toEpochMilli() }.getOrNull()
        }

        // A missing key or a JSON null reads as an empty string rather than as text, so callers
        // can test it with isEmpty or ifEmpty.
        private fun JSONObject.text(k: String) = if (isNull(k)) "" else optString(k)
        // Status 0, so message shows this text unchanged.
        private fun signInFirst() = Failure(t("请先登录", "Please sign in first"))
    }

    /** The error in the user's language. */
    fun message(e: Throwable): String = when {
        // Failures with status 0 already carry text in the user's language, such as signInFirst.
        e is Failure && e.status == 0 -> e.message.orEmpty()
        // The checks run in order, so an error code wins over the status. A 422 carrying code
        // 23505 still reads as already exists, and otp_expired is matched before any status.
        e is Failure -> when {
            e.code == "otp_expired" -> t("验证码不对或已过期", "Wrong or expired code")
            e.status == 401 || e.code == "invalid_grant" -> t("登录过期，请重新登录", "Sign-in expired, please sign in again")
            e.status == 429 -> t("太频繁了，请稍后再试", "Too many tries, please wait a moment")
            e.status == 409 || e.code == "23505" -> t("已经存在了", "That already exists")
            e.status == 403 -> t("没有权限", "Not allowed")
            e.status >= 500 -> t("服务器出错了，请稍后再试", "Server error, please try again later")
            else -> t("请求失败（${e.status}）", "Request failed (${e.status})")
        }
        // Any other IOException from the connection, timeouts included, counts as a network
        // problem.
        e is IOException -> t("网络连接失败，请检查网络", "Can’t connect, please check your network")
        else -> t("出错了", "Something went wrong")
    }

    // ---- HTTP ----

    private fun http(method: String, url: String, body: String?, headers: Map<String, String> = emptyMap()): Any? {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            // The JDK's HttpURLConnection has no PATCH (Android's has): send it as an override.
            runCatching { conn.requestMethod = method }.onFailure {
                conn.requestMethod = "POST"; conn.setRequestProperty("X-HTTP-Method-Override", method)
            }
            // Connecting waits up to 15 s and each read up to 30 s; a timeout reaches the caller
            // as an IOException.
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            // Caller headers are set last, so they replace the JSON defaults when a name matches.
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toByteArray()) }
            }
            // Reading responseCode sends the request and waits for the status line.
            val status = conn.responseCode
            // Below 400 the body comes from the input stream, otherwise from the error stream,
            // which may be null. A missing body reads as empty text either way.
            val text = (if (status < 400) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status >= 400) {
                // A non-JSON error body falls back to an empty object, so the message becomes
                // "HTTP <status>" and the code null.
                val o = runCatching { JSONObject(text) }.getOrNull() ?: JSONObject()
                // The first non-empty of msg, message, error_description and error becomes the
                // message. The code comes from error_code, then from code.
                val msg = listOf("msg", "message", "error_description", "error").map { o.text(it) }.firstOrNull { it.isNotEmpty() }
                throw Failure(msg ?: "HTTP $status", status, o.text("error_code").ifEmpty { o.text("code") }.ifEmpty { null })
            }
            // An empty success body (as with return=minimal) gives null. Otherwise JSONTokener
            // yields a JSONObject, a JSONArray or a plain value, and callers cast the result with
            // as?.
            return if (text.isBlank()) null else JSONTokener(text).nextValue()
        } finally {
            // Runs on success and failure alike, after the body has been read.
            conn.disconnect()
        }
    }

    /** A backend request with the session's token (refreshed once on a 401), or none when signed out. */
    private fun rest(method: String, path: String, body: String?, prefer: String? = null, token: String? = null, auth: Boolean = false): Any? {
        // Uses a fresh session token when signed in and the caller passed no token or the current
        // one. Any other explicit token is sent as given, and a signed-out call with no token goes
        // without Authorization.
        val tok = if (signedIn && (token == null || token == session?.accessToken)) token() else token
        // Writes (auth = true) fail before any network call when no token is available.
        if (auth && tok == null) throw signInFirst()
        fun go(t: String?) = http(method, "$base/$path", body,
            listOfNotNull(t?.let { "Authorization" to "Bearer $it" }, prefer?.let { "Prefer" to it }).toMap())
        return try {
            go(tok)
        } catch (e: Failure) {
            // Retries only a 401 that was sent with the session's current token; a caller's own
            // token or an anonymous request is not refreshed. token(stale = tok) forces a refresh
            // even when the expiry still looks fine, and a second 401 propagates to the caller.
            if (e.status != 401 || tok == null || tok != session?.accessToken) throw e
            go(token(stale = tok))
        }
    }

    /** The access token, refreshed when it is [stale] or has under a minute left; a refused refresh signs out. */
    private fun token(stale: String? = null): String = synchronized(this) {
        // synchronized(this) makes concurrent callers refresh one at a time. A caller that waited
        // sees the already refreshed session, whose token differs from its stale one, and returns
        // it without a second refresh.
        val s = session ?: throw signInFirst()
        // Example: a token with 1000 s left is returned as stored, while one with 45 s left goes
        // on to refresh.
        if (s.accessToken != stale && s.expiresAt - System.currentTimeMillis() / 1000 > 60) return s.accessToken
        val o = try {
            http("POST", "$base/auth/v1/token?grant_type=refresh_token", JSONObject().put("refresh_token", s.refreshToken).toString())
        } catch (e: Failure) {
            // A 4xx on refresh means the refresh token was refused, so the session is cleared
            // (signed out) and a status-0 failure carries the message. Server errors and network
            // failures keep the session and rethrow.
            if (e.status in 400..499) {
                save(null)
                throw Failure(t("登录过期，请重新登录", "Sign-in expired, please sign in again"))
            }
            throw e
        }
        // The refresh answer may lack user fields; sessionOf then keeps them from the old session
        // s.
        save(sessionOf(o as JSONObject, s))
        return session!!.accessToken
    }

    /**
     * Switches to IO because token may refresh over the network.
     */
    suspend fun freshToken(): String = withContext(Dispatchers.IO) { token() }

    /** An RPC; signed out it goes without a token. */
    suspend fun call(rpc: String, body: JSONObject?): Any? = withContext(Dispatchers.IO) {
        // There is no auth flag, so signed-out callers can still reach public RPCs. A null body is
        // sent as {}.
        rest("POST", "rest/v1/rpc/$rpc", (body ?: JSONObject()).toString())
    }

    /** A signed-in request to [path] ("rest/v1/..."); answers with the affected rows. */
    suspend fun write(path: String, method: String = "POST", body: JSONObject? = null): Any? = withContext(Dispatchers.IO) {
        // GET gets no Prefer header; every other method asks the backend to return the rows it
        // touched.
        rest(method, path, body?.toString(), if (method == "GET") null else "return=representation", auth = true)
    }

    /** A table request to rest/v1/[path], upserting on [upsertConflict] when given. */
    suspend fun db(
        path: String, body: String? = null, token: String? = null, method: String = "POST",
        upsertConflict: String? = null, ignoreDuplicates: Boolean = false, returnRepresentation: Boolean = true,
    ): Any? = withContext(Dispatchers.IO) { table(path, body, token, method, upsertConflict, ignoreDuplicates, returnRepresentation) }

    private fun table(
        path: String, body: String?, token: String? = null, method: String = "POST",
        upsertConflict: String? = null, ignoreDuplicates: Boolean = false, returnRepresentation: Boolean = false,
    ): Any? {
        // Example: "branetia_marks" with upsertConflict "user_id,song_id,kind" gives
        // "branetia_marks?on_conflict=user_id,song_id,kind". A path that already has a query gets
        // "&" instead of "?".
        val url = upsertConflict?.let { path + (if ('?' in path) "&" else "?") + "on_conflict=$it" } ?: path
        // Example: an upsert with ignoreDuplicates and no representation sends
        // "resolution=ignore-duplicates,return=minimal", while a plain insert sends only the
        // return part.
        val prefer = listOfNotNull(
            upsertConflict?.let { if (ignoreDuplicates) "resolution=ignore-duplicates" else "resolution=merge-duplicates" },
            if (returnRepresentation) "return=representation" else "return=minimal",
        ).joinToString(",")
        // Every method except GET requires sign-in.
        return rest(method, "rest/v1/$url", body, prefer, token, auth = method != "GET")
    }

    // ---- Sign-in ----

    private fun load(): Session? = prefs.getString("session", null)?.let { s ->
        runCatching {
            // A missing key or malformed stored text makes load return null, so the app starts
            // signed out.
            val o = JSONObject(s)
            Session(o.getString("userId"), o.text("email").ifEmpty { null }, o.getString("accessToken"),
                o.getString("refreshToken"), o.getLong("expiresAt"), o.text("name").ifEmpty { null })
        }.getOrNull()
    }

    private fun save(s: Session?) {
        // session is set before the write so the UI updates at once; apply writes to disk in the
        // background.
        session = s
        // Passing null to putString removes the key, so signed out is persisted as no entry at
        // all.
        prefs.edit().putString("session", s?.let {
            JSONObject().put("userId", it.userId).put("email", it.email).put("accessToken", it.accessToken)
                .put("refreshToken", it.refreshToken).put("expiresAt", it.expiresAt).put("name", it.name).toString()
        }).apply()
    }

    private fun sessionOf(o: JSONObject, old: Session? = null): Session {
        // Without a user object, the id, email and name come from old. The id has no other source,
        // so old must be given in that case; verify answers carry the user.
        val u = o.optJSONObject("user")
        // The token's life counts from this device's clock, so a skewed clock still refreshes in time.
        val exp = System.currentTimeMillis() / 1000 + o.optLong("expires_in", 3600)
        // exp counts from this device's clock. Example: expires_in 3600 read at device time
        // 1,000,000 s gives expiresAt 1,003,600, and a missing expires_in also counts as 3600.
        return Session(
            u?.text("id")?.ifEmpty { null } ?: old!!.userId,
            u?.text("email")?.ifEmpty { null } ?: old?.email,
            o.getString("access_token"), o.getString("refresh_token"), exp,
            u?.optJSONObject("user_metadata")?.text("name")?.ifEmpty { null } ?: old?.name,
        )
    }

    /** Runs a sign-in step; its failure goes to [error]. */
    private suspend fun attempt(work: () -> Unit): Boolean {
        // Clears the previous failure first, so the screen never shows a stale error during a new
        // step.
        error = null
        // Runs on serial, so sign-in waits for queued pushes and no push runs in the middle of it.
        return withContext(serial) {
            // Every exception becomes a false return with error set in the user's language;
            // nothing escapes to the caller.
            try { work(); true } catch (e: Exception) { error = message(e); false }
        }
    }

    private fun signIn(o: Any?) {
        // The session is saved before merge, which needs uid and a token. A merge failure only
        // raises a toast, and the user stays signed in.
        save(sessionOf(o as JSONObject))
        runCatching { merge() }.onFailure { toast = message(it) }
    }

    /** Sends a sign-in code to [email]; true once sent. */
    suspend fun sendCode(email: String): Boolean = attempt {
        // create_user true lets a new email get a code too. Success needs nothing from the answer,
        // so attempt returns true.
        http("POST", "$base/auth/v1/otp", JSONObject().put("email", email.trim()).put("create_user", true).toString())
    }

    suspend fun verify(email: String, code: String): Boolean = attempt {
        // The verify answer carries the tokens and user that signIn stores before merging.
        signIn(http("POST", "$base/auth/v1/verify",
            JSONObject().put("type", "email").put("email", email.trim()).put("token", code.trim()).toString()))
    }

    /** A plain stand-in for Google sign-in: the backend's Google endpoint gives its stand-in account. */
    suspend fun signInGoogle(activity: Activity): Boolean = attempt {
        signIn(http("POST", "$base/auth/v1/token?grant_type=id_token",
            JSONObject().put("provider", "google").put("id_token", "stand-in").toString()))
    }

    fun signOut() {
        // Already signed out: nothing to do.
        val s = session ?: return
        // The local session goes first, so the UI is signed out at once whatever the backend
        // answers.
        save(null)
        error = null
        // The logout sends the captured token from s, since session is already null. Its failure
        // is ignored.
        scope.launch { runCatching { http("POST", "$base/auth/v1/logout", null, mapOf("Authorization" to "Bearer ${s.accessToken}")) } }
    }

    /** (profile code, public name), either "" when unset. */
    suspend fun myProfile(): Pair<String, String> = withContext(Dispatchers.IO) {
        val s = session ?: throw signInFirst()
        // rest without the auth flag still attaches the token while signed in. No matching row
        // gives ("", "").
        val o = (rest("GET", "rest/v1/branetia_profiles?select=code,name&user_id=eq.${esc(s.userId)}", null) as? JSONArray).objects().firstOrNull()
        (o?.text("code").orEmpty()) to (o?.text("name").orEmpty())
    }

    suspend fun setDisplayName(name: String): Unit = withContext(Dispatchers.IO) {
        val s = session ?: throw signInFirst()
        // Upserting on user_id creates the profile row when it is missing and renames it
        // otherwise.
        table("branetia_profiles", JSONObject().put("user_id", s.userId).put("name", name).toString(),
            upsertConflict = "user_id", returnRepresentation = true)
        // The name is copied onto the saved session only after the backend accepts it.
        // session?.let skips this if a sign-out happened meanwhile.
        session?.let { save(it.copy(name = name)) }
        Unit
    }

    /** Publishes or unpublishes [playlist] (pushed first); keeps the public code on the list and returns it. */
    suspend fun publish(playlist: Playlist, on: Boolean): String? = withContext(serial) {
        // Runs on serial, after any queued pushes, and first pushes the Store's latest version so
        // the backend row exists and matches before the RPC.
        pushLists(listOf(store.get(playlist.id) ?: playlist))
        val r = rest("POST", "rest/v1/rpc/branetia_publish_playlist",
            JSONObject().put("p_playlist_id", playlist.id).put("p_on", on).toString(), auth = true) as? JSONObject
        // An empty or missing public_id gives null, and the caller then offers no link.
        val code = r?.text("public_id")?.ifEmpty { null }
        // Publishing stores the code with the server's time, or with the device's current time
        // when the answer has none; unpublishing clears both.
        if (on) store.setPublish(playlist.id, code, time(r?.text("published_at")) ?: System.currentTimeMillis())
        else store.setPublish(playlist.id, null, null)
        code
    }

    // ---- Sync ----

    /** Pushes one local change when signed in (TovApp hands every Store change here). */
    fun onLocalChange(c: Store.Change) {
        // Changes made while signed out are not queued; merge at the next sign-in joins them with
        // the account.
        if (!signedIn) return
        scope.launch {
            // A push failure is ignored here. The next merge compares both sides, sends what the
            // account lacks and drops what the device turned the other way.
            runCatching {
                when (c) {
                    is Store.Change.Mark -> if (c.on) pushMarks(listOf(c.song to c.kind)) else dropMark(c.song, c.kind)
                    is Store.Change.List -> pushLists(listOf(c.playlist))
                }
            }
        }
    }

    /**
     * Throws the sign-in failure if a sign-out lands while a push is still queued.
     */
    private fun uid() = session?.userId ?: throw signInFirst()

    private fun pushMarks(marks: List<Pair<String, String>>) {
        // An empty batch makes no request.
        if (marks.isEmpty()) return
        val rows = JSONArray(marks.map { (song, kind) -> JSONObject().put("user_id", uid()).put("song_id", song).put("kind", kind) })
        // ignoreDuplicates leaves an existing (user, song, kind) row untouched, so marking a song
        // again adds no second row.
        table("branetia_marks", rows.toString(), upsertConflict = "user_id,song_id,kind", ignoreDuplicates = true)
    }

    /**
     * Deletes by all three keys, each escaped for the query string.
     */
    private fun dropMark(song: String, kind: String) =
        table("branetia_marks?user_id=eq.${esc(uid())}&song_id=eq.${esc(song)}&kind=eq.${esc(kind)}", null, method = "DELETE")

    private fun pushLists(lists: List<Playlist>) {
        if (lists.isEmpty()) return
        // Deleted lists are sent too, with deleted_at set, so a deletion reaches the account. plan
        // goes as a JSON object when it parses and as raw text otherwise.
        val rows = JSONArray(lists.map { p ->
            JSONObject().put("user_id", uid()).put("playlist_id", p.id).put("name", p.name).put("song_ids", JSONArray(p.songs))
                .put("updated_at", p.updated).put("deleted_at", p.deleted ?: JSONObject.NULL)
                .put("plan", p.plan?.let { runCatching { JSONObject(it) }.getOrNull() ?: it } ?: JSONObject.NULL)
                .put("forked_from", p.forkedFrom ?: JSONObject.NULL)
        })
        // Merging on (user_id, playlist_id) makes each push overwrite that list's row.
        table("branetia_playlists", rows.toString(), upsertConflict = "user_id,playlist_id")
    }

    /**
     * Joins the account's rows with the device's: marks are the union (for skip/more, the device's
     * choice wins), each playlist takes its newest version and the account's publish state. Then
     * the account gets what it lacks and loses the marks the device turned the other way.
     */
    private fun merge() {
        val me = esc(uid())
        // Marks come newest id first; a non-array answer reads as no marks.
        val marks = (table("branetia_marks?select=song_id,kind&user_id=eq.$me&order=id.desc", null, method = "GET") as? JSONArray)
            .objects().map { it.text("song_id") to it.text("kind") }
        val rows = (table("branetia_playlists?select=playlist_id,name,song_ids,updated_at,deleted_at,plan,forked_from,public_id,published_at&user_id=eq.$me",
            null, method = "GET") as? JSONArray).objects()
        fun mine(kind: String) = marks.filter { it.second == kind }.map { it.first }
        // Saved and liked are plain unions, with the device's entries first.
        val saved = (store.saved + mine(Store.FAVORITE)).distinct()
        val liked = (store.liked + mine(Store.LIKE)).distinct()
        // Example: the device has A in skip and B in more, and the account has B in skip and A in
        // more. skip = [A, B] minus device-more B = [A], and more = [B, A] minus device-skip A =
        // [B]. The device's choice stands, and the account's B/skip and A/more rows are dropped
        // below.
        val skip = (store.skip + mine(Store.SKIP)).distinct().filterNot { it in store.more }
        val more = (store.more + mine(Store.MORE)).distinct().filterNot { it in store.skip }

        // A deleted_at of 0 or missing means not deleted. An empty plan, public_id or forked_from
        // becomes null.
        val remote = rows.associate { r ->
            val p = Playlist(r.text("playlist_id"), r.text("name"), r.optJSONArray("song_ids").strings(), r.optLong("updated_at"),
                r.optLong("deleted_at").takeIf { it > 0 }, r.text("plan").ifEmpty { null }, r.text("public_id").ifEmpty { null },
                time(r.text("published_at")), r.text("forked_from").ifEmpty { null })
            p.id to p
        }
        val local = store.all.associateBy { it.id }
        // Covers the union of ids from both sides. Example: local updated 200 and remote 150 keep
        // the local list with the remote publish state; remote 250 replaces it whole; equal times
        // keep the local list.
        val lists = (local.keys + remote.keys).map { id ->
            val l = local[id]; val r = remote[id]
            when {
                // Only on this device: kept as is and pushed below.
                r == null -> l!!
                l == null || r.updated > l.updated -> r
                else -> l.copy(code = if (r.published != null) r.code else null, published = r.published)
            }
        }
        // The Store gets the joined result in one call, before anything is sent back.
        store.replace(saved, liked, lists, skip, more)

        // Every (song, kind) pair the joined state holds.
        val want = listOf(Store.FAVORITE to saved, Store.LIKE to liked, Store.SKIP to skip, Store.MORE to more)
            .flatMap { (kind, ids) -> ids.map { it to kind } }
        // Only pairs the account lacks are inserted, in reverse of want's order.
        pushMarks(want.filter { it !in marks }.reversed())
        (marks.toSet() - want.toSet()).forEach { (song, kind) -> dropMark(song, kind) }
        // Lists the account lacks or holds an older version of are pushed; equal updated times are
        // left alone.
        pushLists(lists.filter { p -> remote[p.id].let { it == null || it.updated < p.updated } })
    }
}
