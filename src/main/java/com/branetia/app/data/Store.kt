/*
 * Keeps the user's song marks (favorite, like, skip, more) and playlists in Compose-observable
 * state, and persists the whole set as one JSON string in SharedPreferences. The constructor loads
 * that string once. After that, every mutating method rewrites the full snapshot through save.
 * Most of them also report the change through onChange, but setPublish and replace do not.
 * Playlists are soft-deleted with a timestamp: `all` keeps them, while `playlists` and `get` hide
 * them.
 */
package com.branetia.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/** My Music on the device — saved ids, and playlists as lists of song ids. */
class Store(context: Context) {
    private val prefs = context.getSharedPreferences("store", Context.MODE_PRIVATE)

    var saved by mutableStateOf<List<String>>(emptyList()); private set
    var liked by mutableStateOf<List<String>>(emptyList()); private set
    var skip by mutableStateOf<List<String>>(emptyList()); private set
    var more by mutableStateOf<List<String>>(emptyList()); private set
    /**
     * Holds deleted playlists too; create prepends, so the raw order is newest-created first.
     */
    var all by mutableStateOf<List<Playlist>>(emptyList()); private set

    /** Fires after any local change. */
    var onChange: ((Change) -> Unit)? = null

    /** A local change: a mark turned on or off, or a playlist's new state. */
    sealed class Change {
        data class Mark(val song: String, val kind: String, val on: Boolean) : Change()
        data class List(val playlist: Playlist) : Change()
    }

    init {
        load()
    }

    /**
     * Visible playlists, with the most recently updated first.
     */
    val playlists: List<Playlist> get() = all.filter { it.deleted == null }.sortedByDescending { it.updated }

    fun isSaved(id: String) = id in saved
    fun isLiked(id: String) = id in liked
    fun isSkipped(id: String) = id in skip
    fun isMore(id: String) = id in more

    companion object {
        // Wire names for marks.
        const val FAVORITE = "favorite"
        const val LIKE = "like"
        const val MORE = "more"
        const val SKIP = "skip"

        fun toJson(p: Playlist): JSONObject =
            JSONObject()
                .put("id", p.id).put("name", p.name).put("songs", JSONArray(p.songs)).put("updated", p.updated)
                .putOpt("deleted", p.deleted).putOpt("plan", p.plan).putOpt("code", p.code).putOpt("published", p.published).putOpt("forkedFrom", p.forkedFrom)

        /**
         * Missing or zero timestamps and empty strings become null. For example, "deleted": 0
         * reads as a live playlist.
         */
        fun fromJson(o: JSONObject) = Playlist(
            o.optString("id"), o.optString("name"), o.optJSONArray("songs").strings(),
            o.optLong("updated"), o.optLong("deleted").takeIf { it > 0 },
            o.optString("plan").takeIf { it.isNotEmpty() }, o.optString("code").takeIf { it.isNotEmpty() },
            o.optLong("published").takeIf { it > 0 }, o.optString("forkedFrom").takeIf { it.isNotEmpty() },
        )
    }

    /**
     * Any kind other than FAVORITE, SKIP or LIKE falls through to the more list, in both list and
     * set.
     */
    private fun list(kind: String) = when (kind) { FAVORITE -> saved; SKIP -> skip; LIKE -> liked; else -> more }
    private fun set(kind: String, v: List<String>) = when (kind) { FAVORITE -> { saved = v }; SKIP -> { skip = v }; LIKE -> { liked = v }; else -> { more = v } }

    /**
     * Returns the new state. Turning a mark on puts the song at the front of its list. For
     * example, turning SKIP on for a song already in MORE removes it from MORE. It then saves and
     * emits Mark(song, skip, true) followed by Mark(song, more, false).
     */
    fun toggle(kind: String, song: String): Boolean {
        val cur = list(kind)
        val on = song !in cur
        set(kind, if (on) listOf(song) + cur else cur - song)
        val opp = when (kind) { SKIP -> MORE; MORE -> SKIP; else -> null }
        val off = opp?.takeIf { on && song in list(it) }  // turning SKIP clears MORE (and back)
        off?.let { set(it, list(it) - song) }
        save()
        onChange?.invoke(Change.Mark(song, kind, on))
        off?.let { onChange?.invoke(Change.Mark(song, it, false)) }
        return on
    }

    fun get(id: String) = all.find { it.id == id && it.deleted == null }

    fun create(name: String, songs: List<String> = emptyList(), forkedFrom: String? = null, plan: String? = null): Playlist {
        // Eight characters drawn from a 36-symbol alphabet.
        val id = (1..8).map { "abcdefghijklmnopqrstuvwxyz0123456789".random() }.joinToString("")
        // A blank name gets the default name, songs are deduplicated, and the playlist starts
        // unpublished.
        val p = Playlist(id, name.trim().ifEmpty { "未命名歌单" }, songs.distinct(), System.currentTimeMillis(), null, plan, null, null, forkedFrom)
        all = listOf(p) + all; save()
        onChange?.invoke(Change.List(p))
        return p
    }

    fun update(id: String, fn: (Playlist) -> Playlist) {
        // This lookup also matches deleted playlists. An unknown id returns without saving or
        // emitting anything.
        val old = all.find { it.id == id } ?: return
        // The timestamp is stamped after fn runs, so it overrides any value fn sets for updated.
        val new = fn(old).copy(updated = System.currentTimeMillis())
        all = all.map { if (it.id == id) new else it }; save()
        onChange?.invoke(Change.List(new))
    }

    /**
     * Adds the song at the end if absent. Otherwise `-` removes its first occurrence.
     */
    fun toggleIn(id: String, song: String) = update(id) { p ->
        p.copy(songs = if (song in p.songs) p.songs - song else p.songs + song)
    }

    /**
     * Soft delete: it goes through update, so it bumps updated and emits a Change.List carrying
     * the deletion time.
     */
    fun delete(id: String) = update(id) { it.copy(deleted = System.currentTimeMillis()) }

    /**
     * Leaves updated unchanged and emits no change event.
     */
    fun setPublish(id: String, code: String?, published: Long?) {
        all = all.map { if (it.id == id) it.copy(code = code, published = published) else it }
        save()
    }

    /**
     * Overwrites all state wholesale and persists it without firing onChange.
     */
    fun replace(saved: List<String>, liked: List<String>, playlists: List<Playlist>, skip: List<String> = emptyList(), more: List<String> = emptyList()) {
        this.saved = saved; this.liked = liked; this.skip = skip; this.more = more; all = playlists; save()
    }

    private fun save() {
        val obj = JSONObject()
            .put("saved", JSONArray(saved)).put("liked", JSONArray(liked))
            .put("skip", JSONArray(skip)).put("more", JSONArray(more))
            .put("playlists", JSONArray(all.map { toJson(it) }))
        // apply queues the write to disk asynchronously, while the in-memory state is already
        // updated.
        prefs.edit().putString("state", obj.toString()).apply()
    }

    private fun load() {
        val s = prefs.getString("state", null) ?: return
        // Unparseable stored text leaves every list at its empty initial value.
        val o = runCatching { JSONObject(s) }.getOrNull() ?: return
        saved = o.optJSONArray("saved").strings(); liked = o.optJSONArray("liked").strings()
        skip = o.optJSONArray("skip").strings(); more = o.optJSONArray("more").strings()
        all = o.optJSONArray("playlists").objects().map { fromJson(it) }
    }
}
