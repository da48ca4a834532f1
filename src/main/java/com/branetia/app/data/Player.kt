/*
 * Keeps a Compose-observable copy of a media session's playback state and sends every queue and
 * transport command to a MediaController bound to PlaybackService. connect() builds the controller
 * asynchronously. Commands issued before it arrives wait in pending and run in order after any
 * saved queue has been restored. Controller events call pull() to refresh the mirrored fields,
 * while a coroutine updates position and saves the state as JSON in SharedPreferences. Playback
 * errors first retry the song on the backup source, then skip ahead, and give up after three
 * backup failures in a row.
 */
package com.branetia.app.data

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player.MEDIA_ITEM_TRANSITION_REASON_AUTO
import androidx.media3.common.Player.REPEAT_MODE_ALL
import androidx.media3.common.Player.REPEAT_MODE_OFF
import androidx.media3.common.Player.REPEAT_MODE_ONE
import androidx.media3.common.Player.STATE_BUFFERING
import androidx.media3.common.Player.STATE_IDLE
import androidx.media3.common.PlaybackException
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.MoreExecutors
import com.branetia.app.PlaybackService
import com.branetia.app.ui.t
import kotlin.math.ln
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * catalog supplies song metadata and audio flags, and store holds the per-song skip and play-more
 * marks.
 */
class Player(context: Context, private val catalog: Catalog, private val store: Store) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("player", Context.MODE_PRIVATE)
    private val listens = SongListens(app)
    /**
     * Main dispatcher, so the observable fields are written on the UI thread; SupervisorJob keeps
     * the scope alive if one child fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var controller: MediaController? = null
    /**
     * Drained once, in insertion order, inside the connect callback.
     */
    private val pending = mutableListOf<(MediaController) -> Unit>()
    /**
     * Gates save() so the tick loop cannot overwrite the saved state with an empty queue before
     * restore has run.
     */
    private var restored = false

    // Observable state the UI reads (mirrors MediaController, refreshed on events + a 1s/3s tick).
    var queue by mutableStateOf<List<String>>(emptyList()); private set
    var index by mutableStateOf(0); private set
    var playing by mutableStateOf(false); private set
    var buffering by mutableStateOf(false); private set
    var position by mutableStateOf(0L); private set
    var duration by mutableStateOf(0L); private set
    var shuffle by mutableStateOf(false); private set
    var repeat by mutableStateOf("off"); private set // off | all | one
    var toast by mutableStateOf<String?>(null)

    /**
     * Null when the queue is empty or index is past its end.
     */
    val current: String? get() = queue.getOrNull(index)

    fun connect() {
        // A second call is a no-op once connected; if the future failed, controller is still null
        // and a later call builds a new one.
        if (controller != null) return
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        future.addListener({
            // On failure the callback returns early, so pending commands stay queued.
            val c = runCatching { future.get() }.getOrNull() ?: return@addListener
            controller = c
            c.addListener(object : androidx.media3.common.Player.Listener {
                override fun onEvents(p: androidx.media3.common.Player, events: androidx.media3.common.Player.Events) = pull(c)
                override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                    // A song that starts playing counts one listen (the song chart ranks by them).
                    counted = null
                    if (c.isPlaying) count(c)
                    // An automatic advance after a very short track means the last song had no real audio -> tell the user.
                    if (reason == MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                        fails = 0 // a normal advance resets the failure counter
                        // This still holds the previous item's duration, because pull only runs in
                        // onEvents after this callback. A value of 1 to 2999 ms means a track
                        // shorter than 3 s, while 0 means unknown and is ignored.
                        val d = duration
                        if (d in 1..2999) toast = t("上一首爱赞美暂无音源，已跳过", "No audio for the last song. Skipped")
                    }
                }
                override fun onIsPlayingChanged(isPlaying: Boolean) { if (isPlaying) count(c) }
                override fun onPlayerError(error: PlaybackException) = recover(c)
            })
            // An empty controller means the service has no queue yet, so the saved one is loaded;
            // otherwise the existing service queue is mirrored.
            if (c.mediaItemCount == 0) restore(c) else pull(c)
            restored = true
            pending.forEach { it(c) }; pending.clear()
        }, MoreExecutors.directExecutor())
        scope.launch {
            while (isActive) {
                val c = controller
                // Duration is overwritten only when known, so a temporary unknown keeps the last
                // value.
                if (c != null) { position = c.currentPosition.coerceAtLeast(0); if (c.duration > 0) duration = c.duration }
                // Ticks every second while playing and every three seconds otherwise; state is
                // saved after each wait.
                delay(if (playing) 1000 else 3000)
                if (restored) save()
            }
        }
    }

    /**
     * Runs f immediately when connected, or defers it until connect completes.
     */
    private fun with(f: (MediaController) -> Unit) {
        val c = controller
        if (c != null) f(c) else pending.add(f)
    }

    /**
     * The catalog's audio flag wins; an id missing from the catalog is playable only if it is all
     * digits, so "123" is true and "a1" is false.
     */
    fun playable(id: String): Boolean = catalog.byId[id]?.audio ?: PLAYABLE.matches(id)

    fun playAll(ids: List<String>, start: Int = 0, shuffled: Boolean = false) {
        // Only an unshuffled play has a target, and the target passes the skip filter, so a tapped
        // song plays even if marked skipped.
        val target = ids.getOrNull(start).takeIf { !shuffled }
        val base = ids.filter { playable(it) && (it == target || !store.isSkipped(it)) }.distinct()
        if (base.isEmpty()) { toast = t("这些歌暂时没有音源", "No audio for these songs yet"); return }
        // Weighted random order: each song's key is drawn once so the sort sees a consistent ordering.
        val list = if (shuffled) base.map { it to -ln(Math.random().coerceAtLeast(1e-9)) / (if (store.isMore(it)) 4 else 1) }.sortedBy { it.second }.map { it.first } else base
        // indexOf returns -1 when start is out of range, which is clamped to the first song.
        val si = if (shuffled) 0 else list.indexOf(target).coerceAtLeast(0)
        fails = 0
        with { c ->
            c.shuffleModeEnabled = false
            c.setMediaItems(list.map(::item), si, 0)
            c.prepare(); c.play()
        }
    }

    fun playNow(id: String) {
        if (!playable(id)) { toast = t("这首暂时没有音源", "No audio for this song yet"); return }
        with { c ->
            val i = queue.indexOf(id)
            when {
                i >= 0 -> c.seekTo(i, 0)
                // Into an empty player the song becomes the whole queue; otherwise it is inserted
                // after the current item and jumped to.
                c.mediaItemCount == 0 -> c.setMediaItems(listOf(item(id)))
                else -> { c.addMediaItem(c.currentMediaItemIndex + 1, item(id)); c.seekTo(c.currentMediaItemIndex + 1, 0) }
            }
            c.prepare(); c.play()
        }
    }

    fun mark(kind: String) {
        val id = current ?: return
        val on = store.toggle(kind, id)
        if (kind == Store.MORE) {
            toast = if (on) t("会多放这首：随机播放时更常排到它", "You’ll hear this more often in shuffle")
            else t("已取消「多听」", "Removed from “Play more”")
            return
        }
        if (!on) { toast = t("已恢复，这首会照常播放", "Restored. This song will play again"); return }
        toast = t("不再播放这首，可在「歌单」里恢复", "Won’t play this again. Undo under Playlists")
        with { c ->
            for (i in c.mediaItemCount - 1 downTo 0) if (c.getMediaItemAt(i).mediaId == id && i != c.currentMediaItemIndex) c.removeMediaItem(i)
            // That copy is the last one left; when it is the only item the player is cleared,
            // otherwise it is removed so playback moves on.
            if (c.mediaItemCount <= 1) { c.stop(); c.clearMediaItems() } else c.removeMediaItem(c.currentMediaItemIndex)
        }
    }

    fun playNext(id: String) = enqueue(id, next = true)
    fun addToQueue(id: String) = enqueue(id, false)
    private fun enqueue(id: String, next: Boolean) {
        if (!playable(id)) { toast = t("这首暂时没有音源", "No audio for this song yet"); return }
        with { c ->
            val i = queue.indexOf(id)
            // The song already playing is left alone, with no toast.
            if (i >= 0 && i == c.currentMediaItemIndex) return@with
            // Removing the old copy first keeps each id in the queue once; removing a copy before
            // the current item shifts currentMediaItemIndex down by one.
            if (i >= 0) c.removeMediaItem(i)
            when {
                // A song added to an empty player is prepared but not started.
                c.mediaItemCount == 0 -> { c.setMediaItems(listOf(item(id))); c.prepare() }
                next -> c.addMediaItem(c.currentMediaItemIndex + 1, item(id))
                else -> c.addMediaItem(item(id))
            }
            toast = if (next) t("下一首播放", "Playing next") else t("已加入队列", "Added to queue")
        }
    }

    /**
     * After stop or an error the player is idle and needs prepare before play.
     */
    fun toggle() = with { c -> if (c.isPlaying) c.pause() else { if (c.playbackState == STATE_IDLE) c.prepare(); c.play() } }
    /**
     * At the end of the queue this wraps to the first item whatever the repeat mode.
     */
    fun next() = with { c -> if (c.hasNextMediaItem()) c.seekToNextMediaItem() else if (c.mediaItemCount > 0) c.seekTo(0, 0) }
    /**
     * More than 3 s in, or on the first item, restarts the current song instead of going back.
     */
    fun prev() = with { c -> if (c.currentPosition > 3000 || !c.hasPreviousMediaItem()) c.seekTo(0) else c.seekToPreviousMediaItem() }
    /**
     * position is set at once so the UI does not wait for the next tick.
     */
    fun seek(ms: Long) = with { c -> c.seekTo(ms); position = ms }
    fun jump(i: Int) = with { c -> c.seekTo(i, 0); c.prepare(); c.play() }
    fun moveUp(i: Int) = with { c -> if (i > 0) c.moveMediaItem(i, i - 1) }
    fun remove(i: Int) = with { c -> c.removeMediaItem(i) }
    fun clear() = with { c -> c.stop(); c.clearMediaItems() }
    fun toggleShuffle() = with { c -> c.shuffleModeEnabled = !c.shuffleModeEnabled }
    /**
     * Cycles off → all → one → off.
     */
    fun cycleRepeat() = with { c -> c.repeatMode = when (c.repeatMode) { REPEAT_MODE_OFF -> REPEAT_MODE_ALL; REPEAT_MODE_ALL -> REPEAT_MODE_ONE; else -> REPEAT_MODE_OFF } }

    /**
     * Counts backup-source failures since the last automatic advance or playAll.
     */
    private var fails = 0
    /**
     * Last id counted as a listen; it keeps a pause and resume, or both callbacks firing for one
     * song, from counting twice.
     */
    private var counted: String? = null
    private fun count(c: MediaController) {
        val id = c.currentMediaItem?.mediaId ?: return
        if (counted != id) { counted = id; listens.add(id) }
    }
    private fun pull(c: MediaController) {
        queue = List(c.mediaItemCount) { c.getMediaItemAt(it).mediaId }
        index = c.currentMediaItemIndex.coerceAtLeast(0)
        // Treat "want to play but stalled in buffering" as playing too.
        playing = c.isPlaying || (c.playWhenReady && c.playbackState == STATE_BUFFERING)
        buffering = c.playbackState == STATE_BUFFERING
        shuffle = c.shuffleModeEnabled
        repeat = when (c.repeatMode) { REPEAT_MODE_ONE -> "one"; REPEAT_MODE_ALL -> "all"; else -> "off" }
        position = c.currentPosition.coerceAtLeast(0)
        // An unknown duration is negative in the controller and is stored as 0.
        c.duration.let { duration = if (it > 0) it else 0 }
    }

    private fun recover(c: MediaController) {
        val i = c.currentMediaItemIndex
        val cur = c.currentMediaItem ?: return
        val uri = cur.localConfiguration?.uri?.toString().orEmpty()
        val id = cur.mediaId
        // A failure on the main source swaps the same slot to the backup source and retries,
        // without counting a failure.
        if (uri.startsWith(SRC_MAIN)) { c.replaceMediaItem(i, item(id, true)); c.prepare(); c.play(); return }
        fails += 1
        // On the third failure the item is left as it is and nothing advances.
        if (fails >= 3) { fails = 0; toast = t("连着几首都放不了，先停下。可能是网络或音源的问题", "Several songs in a row failed to play, so playback stopped. It may be the network or the audio source.") ; return }
        // The slot goes back to the main source, so a later play can try main and then backup
        // again.
        c.replaceMediaItem(i, item(id))
        // If this was the last item, playback simply stays stopped.
        if (c.hasNextMediaItem()) { c.seekToNextMediaItem(); c.prepare(); c.play() }
    }

    private fun item(id: String, backup: Boolean = false): MediaItem {
        val song = catalog.byId[id]
        val md = MediaMetadata.Builder()
            .setTitle(song?.title ?: id)
            .setArtist(song?.artist ?: "")
            .setAlbumTitle(song?.albums?.firstOrNull() ?: "BraneTia")
            .apply { song?.cover?.takeIf { it.isNotEmpty() }?.let { setArtworkUri(Uri.parse(it)) } }
            .build()
        // The audio URI is the chosen source prefix, then the id, then ".mp3".
        return MediaItem.Builder().setMediaId(id).setUri((if (backup) SRC_BACKUP else SRC_MAIN) + id + ".mp3").setMediaMetadata(md).build()
    }

    private fun save() {
        val s = JSONObject().put("q", JSONArray(queue)).put("i", index).put("pos", position).put("shuffle", shuffle).put("repeat", repeat)
        prefs.edit().putString("state", s.toString()).apply()
    }
    private fun restore(c: MediaController) {
        // A missing or malformed saved state leaves the controller empty.
        val s = runCatching { val raw = prefs.getString("state", null) ?: return; JSONObject(raw) }.getOrNull() ?: return
        val saved = s.optJSONArray("q").strings()
        val q = saved.filter { playable(it) }
        if (q.isEmpty()) return
        // Unplayable ids are filtered out, so the saved index moves back by those before it and is
        // clamped; the saved position belongs only to the saved song, if it is still there.
        val i = s.optInt("i")
        // Example: saved [a, x, b, c] with x unplayable and i = 2 (b). take(2) is [a, x], which
        // counts 1, so index 1 of [a, b, c] is b, and b's saved position is kept.
        c.setMediaItems(q.map(::item), saved.take(i).count { playable(it) }.coerceIn(0, q.lastIndex),
            if (saved.getOrNull(i)?.let { playable(it) } == true) s.optLong("pos") else 0L)
        c.shuffleModeEnabled = s.optBoolean("shuffle")
        c.repeatMode = when (s.optString("repeat")) { "all" -> REPEAT_MODE_ALL; "one" -> REPEAT_MODE_ONE; else -> REPEAT_MODE_OFF }
        // The restored queue is loaded paused.
        c.playWhenReady = false
        pull(c)
    }

    companion object {
        /**
         * The system property, when set, replaces the base for both the main and backup sources.
         */
        val SRC_MAIN = System.getProperty("branetia.server")?.let { "$it/audio/main/" } ?: "https://play.izanm.org/song/p/"
        val SRC_BACKUP = System.getProperty("branetia.server")?.let { "$it/audio/backup/" } ?: "https://play.j53.net/song/p/"
        fun sourcePage(id: String) = "https://www.zanmei.ai/song/$id.html"
        /**
         * Matches ids made only of digits.
         */
        private val PLAYABLE = Regex("^\\d+$")
    }
}
