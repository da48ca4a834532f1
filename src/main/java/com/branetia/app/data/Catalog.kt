/*
 * Holds the song list, facet lists, lookup maps, evaluations and verses as Compose state, parsed
 * from three JSON files that load() reads from the app's files directory or, when no file is saved
 * there, from bundled assets. refresh() downloads each file through fetch() and writes it to that
 * directory only when its generated_at differs from the copy that read() returns now. If any file
 * was written, refresh() then calls load() again. load() parses off the main thread and passes the
 * JSON to apply(), which rebuilds every derived collection on the main thread. related() and
 * search() answer queries against that state.
 */
package com.branetia.app.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The site's data, bundled as assets and optionally refreshed from the site.
 * List search and faceted filters live here.
 */
class Catalog(private val context: Context) {

  /**
   * Only apply() assigns these, and it replaces each whole value, so Compose readers recompose on
   * each reload.
   */
  var songs by mutableStateOf<List<Song>>(emptyList()); private set
  var topics by mutableStateOf<List<Facet>>(emptyList()); private set
  var artists by mutableStateOf<List<Facet>>(emptyList()); private set
  var books by mutableStateOf<List<Facet>>(emptyList()); private set
  /**
   * Same songs as `songs`, keyed by id; with duplicate ids associateBy keeps the last one.
   */
  var byId by mutableStateOf<Map<String, Song>>(emptyMap()); private set
  /** id -> Evaluation, from the evaluations file. */
  var evaluations by mutableStateOf<Map<String, Evaluation>>(emptyMap()); private set
  /**
   * Keyed by the ref string used as the key in the verses file.
   */
  var verses by mutableStateOf<Map<String, Verse>>(emptyMap()); private set
  /**
   * Plain field, not state: songs with a non-blank work grouped by workKey, read only by
   * related().
   */
  private var byWork: Map<String, List<Song>> = emptyMap()

  /**
   * Downloaded copies are written here, and read() checks here before the assets.
   */
  private val dir = File(context.filesDir, "app")

  /** Loads each data file from files/app when it was downloaded there, otherwise
   *  from the bundled assets. */
  suspend fun load() = withContext(Dispatchers.Default) {
    // If the catalog fails to open or parse, nothing changes; evaluations and verses are applied
    // only together with a catalog.
    read("catalog")?.let {
      val e = read("evaluations")
      val v = read("verses")
      // Applied on the main thread, so a layout pass never reads the new songs beside the old facets or maps.
      withContext(Dispatchers.Main) { apply(it, e, v) }
    }
  }

  /** Downloads each data file and saves it only when its generated_at changed,
   *  then reloads if anything was saved. Quiet no-op when offline. */
  suspend fun refresh() = withContext(Dispatchers.IO) {
    var updated = false
    for (name in NAMES) {
      // Any network, HTTP or gzip failure skips this file instead of ending the loop.
      val text = runCatching { fetch("$SITE/app/$name.json") }.getOrNull() ?: continue
      val fresh = runCatching { JSONObject(text).optString("generated_at") }.getOrNull()
      // A body that is not JSON or lacks generated_at is never saved, so the existing copy stays.
      if (fresh.isNullOrEmpty()) continue
      // If neither a saved file nor an asset parses, current is null and the download is saved.
      val current = read(name)?.optString("generated_at")
      if (fresh != current) {
        dir.mkdirs()
        File(dir, "$name.json").writeText(text)
        updated = true
      }
    }
    // Reloads once after all files, so the three sources are reapplied together.
    if (updated) load()
  }

  /** Other-language versions of the same work. */
  fun related(s: Song): List<Song> =
    (byWork[workKey(s.work)] ?: emptyList()).filter { it.id != s.id && it.lang != s.lang }

  /** Substring match on the precomputed simplified keys; titles starting with the
   *  query come first. */
  fun search(q: String, limit: Int = 200): List<Song> {
    val needle = Chinese.simp(q.trim()).lowercase()
    // A blank query returns nothing rather than every song.
    if (needle.isEmpty()) return emptyList()
    // sortedBy is stable, so catalog order is kept within the prefix matches and within the rest.
    return songs.filter { it.key.contains(needle) }
      .sortedBy { if (Chinese.simp(it.title).lowercase().startsWith(needle)) 0 else 1 }
      .take(limit)
  }

  /**
   * A missing asset, an IO error or bad JSON yields null instead of throwing.
   */
  private fun read(name: String): JSONObject? = runCatching {
    val f = File(dir, "$name.json")
    // A downloaded file takes priority over the bundled asset of the same name.
    val text = if (f.exists()) f.readText()
               else context.assets.open("app/$name.json").bufferedReader().use { it.readText() }
    JSONObject(text)
  }.getOrNull()

  private fun apply(c: JSONObject, e: JSONObject?, v: JSONObject?) {
    // Fields use opt* getters, so missing keys give empty strings, false or the given defaults;
    // theology is null when the key is absent or JSON null, since isNull covers both.
    val list = c.optJSONArray("songs").objects().map { o ->
      Song(
        id = o.optString("id"),
        title = o.optString("title"),
        altTitle = o.optString("alt_title"),
        artist = o.optString("artist"),
        albums = o.optJSONArray("albums").strings(),
        publisher = o.optString("publisher"),
        lyricist = o.optString("lyricist"),
        composer = o.optString("composer"),
        year = o.optString("year"),
        isTranslation = o.optBoolean("is_translation"),
        originalTitle = o.optString("original_title"),
        translator = o.optString("translator"),
        lang = o.optString("lang"),
        work = o.optString("work"),
        topics = o.optJSONArray("topics").strings(),
        books = o.optJSONArray("books").strings(),
        scripture = o.optJSONArray("scripture").strings(),
        theology = if (o.isNull("theology")) null else o.optDouble("theology"),
        titleEn = o.optString("title_en"),
        cover = o.optString("cover"),
        youtube = o.optString("youtube"),
        // Without an audio field, all-digit ids count as having audio.
        audio = o.optBoolean("audio", o.optString("id").all(Char::isDigit)),
      )
    }
    topics = c.optJSONArray("topics").facets("name", "slug")
    artists = c.optJSONArray("artists").facets("name", "slug")
    books = c.optJSONArray("books").facets("name", "code")
    // Groups spellings of one work: "Amazing Grace (Live)" lowercases, loses " (live)" and becomes
    // "amazing grace", the same key as "amazing grace".
    byWork = list.filter { it.work.isNotBlank() }.groupBy { workKey(it.work) }
    byId = list.associateBy { it.id }
    // Assigned after the facets and maps it goes with.
    songs = list

    // Without an evaluations object, evaluations keeps its earlier value.
    if (e != null) {
      val m = e.optJSONObject("evaluations")
      if (m != null) {
        // Entries whose value is not an object are dropped.
        evaluations = m.keys().asSequence().mapNotNull { k ->
          m.optJSONObject(k)?.let { k to evaluation(it) }
        }.toMap()
      }
    }
    if (v != null) {
      val vm = v.optJSONObject("verses")
      if (vm != null) {
        verses = vm.keys().asSequence().mapNotNull { ref ->
          val o = vm.optJSONObject(ref) ?: return@mapNotNull null
          // ref falls back to the map key; a blank slug or the literal text "null" becomes null.
          ref to Verse(
            ref = o.optString("ref", ref),
            slug = o.optString("slug").takeIf { it.isNotBlank() && it != "null" },
            zh = o.optJSONArray("zh").lines(),
            en = o.optJSONArray("en").lines(),
          )
        }.toMap()
      }
    }
  }

  /**
   * The code field differs by list: slug for topics and artists, code for books; count defaults to
   * 0.
   */
  private fun JSONArray?.facets(name: String, code: String): List<Facet> =
    objects().map { Facet(it.optString(name), it.optString("en"), it.optString(code), it.optInt("count")) }

  /**
   * A null array gives length 0, so the `!!` below never runs on null.
   */
  private fun JSONArray?.lines(): List<Pair<String, String>> =
    (0 until (this?.length() ?: 0)).mapNotNull {
      // Elements that are not arrays are skipped; missing positions read as "".
      val p = this!!.optJSONArray(it) ?: return@mapNotNull null
      p.optString(0) to p.optString(1)
    }

  /**
   * English text comes from the nested "en" object and is "" wherever that object or key is
   * absent.
   */
  private fun evaluation(o: JSONObject): Evaluation {
    val en = o.optJSONObject("en")
    val focus = o.optJSONObject("focus") ?: JSONObject()
    val enFocus = en?.optJSONObject("focus")
    val qKeys = listOf("q1_final_object", "q2_role_of_I", "q3_source_of_hope", "q4_remove_god_test")
    // Pairs each answer with its English version and drops questions whose answer is blank.
    val qa = qKeys.map { focus.optString(it) to (enFocus?.optString(it) ?: "") }
      .filter { it.first.isNotBlank() }
    // A missing section yields 0.0 stars and empty texts.
    fun part(key: String): Part {
      val p = o.optJSONObject(key) ?: JSONObject()
      val pe = en?.optJSONObject(key)
      return Part(
        stars = p.optDouble("stars", 0.0),
        reason = p.optString("reason"),
        reasonEn = pe?.optString("reason") ?: "",
        quoted = p.optJSONArray("quoted_lines").strings(),
        refs = p.optJSONArray("scripture_refs").strings(),
      )
    }
    return Evaluation(
      theology = o.optDouble("theology", 0.0),
      biblical = part("biblical"),
      focus = part("focus"),
      clarity = part("clarity"),
      questions = qa,
      contentTags = o.optJSONArray("contentTags").strings(),
      depth = o.optString("depth"),
      summary = o.optString("summary"),
      summaryEn = en?.optString("summary") ?: "",
      rubricVersion = o.optString("rubricVersion"),
    )
  }

  companion object {
    /**
     * A branetia.server system property replaces the base URL, with "/site" appended.
     */
    val SITE = System.getProperty("branetia.server")?.let { "$it/site" } ?: "https://hymnal.example"
    private val NAMES = listOf("catalog", "evaluations", "verses")

    /** Work key: lowercases, drops bracketed parts and collapses everything but
     *  a-z0-9 into single spaces. */
    fun workKey(w: String): String =
      w.lowercase()
        .replace(Regex("\\s*[(\\[][^)\\]]*[)\\]]"), "")
        .replace(Regex("[^a-z0-9]+"), " ").trim()

    fun fetch(url: String): String {
      val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        // Milliseconds: 15 s to connect, 60 s between reads.
        connectTimeout = 15000; readTimeout = 60000
        setRequestProperty("Accept-Encoding", "gzip")
      }
      try {
        // A non-2xx status throws, which refresh() turns into a skipped file.
        if (conn.responseCode !in 200..299) throw Exception("HTTP ${conn.responseCode}")
        // Since Accept-Encoding is set by hand, the body is decompressed here, and only when the
        // response declares gzip.
        val stream = if (conn.contentEncoding == "gzip") GZIPInputStream(conn.inputStream) else conn.inputStream
        return stream.bufferedReader().use { it.readText() }
      } finally {
        // Runs after a throw too, so the connection is always released.
        conn.disconnect()
      }
    }
  }
}
