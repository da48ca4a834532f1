/*
 * Tests user-uploaded tracks end to end against the backend stub: upload of a recording and sheet
 * music, the feed and its paging, the detail page, editing, deleting and reporting. Picked, a
 * ContentProvider under the test.files authority, answers the document picker with files written
 * into one shared temporary directory; pick feeds such a URI back as the picker's result. up signs
 * in a fresh user for every test. files lists what the stub's storage holds, and status checks a
 * stored file's URL by its HTTP response code.
 */
package com.branetia.app.originals

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.runtime.mutableStateOf
import com.branetia.app.MainActivity
import com.branetia.app.TovApp
import com.branetia.app.testing.closeApp
import com.branetia.app.testing.StubServer
import com.branetia.app.testing.click
import com.branetia.app.testing.idleUntil
import com.branetia.app.testing.launchApp
import com.branetia.app.testing.session
import com.branetia.app.testing.texts
import com.branetia.app.testing.type
import com.branetia.app.ui.Nav
import com.branetia.app.ui.Originals
import com.branetia.app.ui.Route
import com.branetia.app.ui.Tab
import com.branetia.app.ui.load
import com.branetia.app.ui.loadFirstPage
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Originals: upload, feed, detail, edit, delete and report, against the backend stub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class OriginalsTest {
    /** The document provider the picker answers with: content://test.files/<name> is the file <name> in [dir]. */
    class Picked : ContentProvider() {
        override fun onCreate() = true
        /**
         * Answers only the display name column, taken from the URI's last segment, so a picked
         * file keeps the name it was written with.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        /**
         * Opens the file of the same name in dir read-only; a name with no file behind it throws
         * FileNotFoundException.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private lateinit var a: MainActivity
    private val account get() = TovApp.account

    @Before fun up() {
        StubServer.start()
        a = launchApp().get()
        Robolectric.setupContentProvider(Picked::class.java, "test.files")
        signIn()
    }

    @After fun down() = closeApp()

    private fun signIn(mail: String = "o${System.nanoTime()}@test.example") = runBlocking {
        // Signs out first, so the same helper can switch to a second user partway through a test.
        account.signOut()
        assertTrue(account.sendCode(mail)); assertTrue(account.error, account.verify(mail, StubServer.code(mail)!!))
    }

    private fun file(name: String, size: Int): Uri {
        // Writes exactly size bytes of a repeating pattern, so size limits are hit precisely and
        // no file is empty.
        File(dir, name).writeBytes(ByteArray(size) { (it % 251).toByte() })
        return Uri.parse("content://test.files/$name")
    }

    private fun see(text: String) = assertTrue(texts(a).toString(), idleUntil { texts(a).any { it.contains(text) } })

    /** Taps [button] and answers the document picker it opens with [uri]. */
    private fun pick(button: String, uri: Uri) {
        click(a, button)
        // The picker is started for a result. The test confirms it is an open-document request and
        // returns the URI as if the user had chosen it.
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.action)
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * The stub lists stored file paths as a JSON array of strings.
     */
    private fun files() = JSONArray(StubServer.get("/_stub/files")).let { j -> (0 until j.length()).map { j.getString(it) } }

    /**
     * Returns the HTTP status and closes the connection. 200 means the file is stored; 404 means
     * it is gone.
     */
    private fun status(url: String) = (URL(url).openConnection() as HttpURLConnection).run { responseCode.also { disconnect() } }

    /** A track of the signed-in user with a recording and a sheet, saved through the app's Originals. */
    private fun create(title: String): JSONObject = runBlocking {
        // The uploads go first; their returned storage paths are then written into the saved
        // track.
        val audio = Originals.upload(a, "audio", file("take.mp3", 4000))
        val sheet = Originals.upload(a, "score", file("sheet.pdf", 2000))
        val code = Originals.save(JSONObject().put("title", title).put("lang", "en").put("lyrics", "Holy, holy, holy")
            .put("chords", "G   C   D").put("audio_path", audio).put("score_paths", JSONArray(listOf(sheet))).put("declared", true), null)!!
        Originals.get(code)!!
    }

    @Test fun uploadWithRecordingAndSheetShowsInFeedAndMyTracks() {
        Nav.push(Route.Originals)
        click(a, "Upload my song")
        val title = "Morning ${System.nanoTime()}"
        type(a, "Title *", title)
        type(a, "Lyrics", "Great is thy faithfulness")
        pick("Pick a recording", file("my take.mp3", 3000))
        pick("Add sheet music", file("lead.pdf", 1500))
        see("lead.pdf")
        val before = files()
        click(a, "Save")
        assertTrue(idleUntil { Nav.stack.lastOrNull() is Route.Original })
        val code = (Nav.stack.last() as Route.Original).code
        see("Great is thy faithfulness")
        val o = runBlocking { Originals.get(code)!! }
        assertEquals(title, o.getString("title"))
        // Exactly two new files were stored: the recording and the one sheet.
        assertEquals(2, files().size - before.size)
        assertEquals(200, status(Originals.url(o.getString("audio_path"))))
        assertEquals(200, status(Originals.url(Originals.paths(o).single())))

        Nav.pop()
        see("My tracks")
        // The title shows twice, once in the feed and once under My tracks.
        assertEquals(2, texts(a).count { it == title })
        assertTrue(texts(a).contains("Published"))
    }

    @Test fun detailTogglesChordsAndPlaysItsRecording() {
        val o = create("Evening hymn")
        var asked: DataSource? = null
        // Records which data source the player is asked to open, and reports a 5000 ms clip with
        // no preparation delay so playback can start under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { asked = it; ShadowMediaPlayer.MediaInfo(5000, 0) }
        Nav.push(Route.Original(o.getString("code")))
        see("Holy, holy, holy")
        assertTrue(texts(a).contains("English"))
        // Lyrics show first; the chords appear only after the toggle.
        assertFalse(texts(a).contains("G   C   D"))
        click(a, "Show chords")
        see("G   C   D")
        click(a, "Show lyrics")
        see("Holy, holy, holy")

        click(a, "Play recording")
        see("Pause")
        // The player must have been handed the recording's storage URL.
        assertEquals(DataSource.toDataSource(Originals.url(o.getString("audio_path"))), asked)
        click(a, "Pause")
        see("Play recording")
        see("Sheet 1 (PDF)")
    }

    @Test fun editTitleThenDeleteRemovesRowAndFiles() {
        val o = create("First draft")
        val code = o.getString("code")
        Nav.push(Route.Original(code))
        click(a, "Edit")
        assertTrue(idleUntil { texts(a).contains("First draft") })
        type(a, "First draft", "Final version")
        click(a, "Save")
        assertTrue(idleUntil { Nav.stack.lastOrNull() == Route.Original(code) })
        see("Final version")
        assertEquals("Final version", runBlocking { Originals.get(code)!!.getString("title") })

        click(a, "Edit")
        see("Final version")
        click(a, "Delete")
        // The second Delete is the confirmation in the dialog.
        click(a, "Delete", nth = -1)
        assertTrue(idleUntil { Nav.stack.isEmpty() })
        assertEquals(null, runBlocking { Originals.get(code) })
        // Every file of the track, the recording and each sheet, must be gone from storage.
        for (p in listOf(o.getString("audio_path")) + Originals.paths(o)) assertEquals(404, status(Originals.url(p)))
    }

    @Test fun anotherUserReportsWithAReasonAndWithdraws() {
        val code = create("Reported song").getString("code")
        // Switches to another user, who sees Report on the track instead of Edit.
        signIn()
        Nav.push(Route.Original(code))
        see("Reported song")
        assertFalse(texts(a).contains("Edit"))
        click(a, "Report")
        type(a, "Reason", "Not an original")
        click(a, "Report", nth = -1)
        see("Reported · Withdraw")
        val reports = "SELECT reason FROM branetia_original_reports WHERE user_id = ?"
        assertEquals("Not an original", StubServer.sql(reports, account.session!!.userId).getJSONObject(0).getString("reason"))
        click(a, "Reported · Withdraw")
        assertTrue(idleUntil { texts(a).contains("Report") })
        // Withdrawing deletes this user's report row.
        assertEquals(0, StubServer.sql(reports, account.session!!.userId).length())
    }

    @Test fun unsupportedTypeAndOversizeFilesShowTheirMessagesAndUploadNothing() {
        Nav.push(Route.OriginalEdit(null))
        type(a, "Title *", "Checks")
        val before = files()
        pick("Pick a recording", file("notes.txt", 100))
        click(a, "Save")
        see("Unsupported file type")
        // 20 × 1024 × 1024 + 1 bytes is one byte over the limit the message names.
        pick("Pick a recording", file("long.mp3", 20 * 1024 * 1024 + 1))
        click(a, "Save")
        see("Recording is over 20 MB")
        pick("Pick a recording", file("short.mp3", 100))
        // A valid recording paired with a sheet one byte over 10 MB, so the save fails only after
        // the recording has been accepted.
        pick("Add sheet music", file("big.pdf", 10 * 1024 * 1024 + 1))
        click(a, "Save")
        see("Sheet music is over 10 MB")
        // The recording uploaded before the failing sheet was deleted again.
        assertEquals(before, files())
        // A failed save keeps the user on the edit page.
        assertTrue(Nav.stack.last() is Route.OriginalEdit)
    }

    /** 60 published tracks of someone else, older than any other. */
    private fun seedOld() {
        // Each call takes the next minute, so repeated seeding gives distinct created_at values.
        // The 60 rows differ by second within that minute, and the year puts them behind every
        // other track.
        val minute = seeds++
        for (i in 0 until 60) StubServer.sql(
            "INSERT INTO branetia_originals (code, user_id, title, created_at) VALUES (?, ?, ?, ?) RETURNING id",
            "p${System.nanoTime()}$i", "seed-user", "Old $i", "2001-01-01T00:%02d:%02d.000000+00:00".format(minute, i))
    }

    @Test fun feedLoadsASecondPageOfOlderTracks() {
        seedOld()
        Nav.push(Route.Originals)
        // The first page holds 50 rows, so with 60 older tracks added, Load more appears and the
        // oldest track, Old 0, is not yet shown.
        see("Load more")
        assertFalse(texts(a).contains("Old 0"))
        click(a, "Load more")
        see("Old 0")
    }

    @Test fun pagingFollowsTheCreatedAtCursorWithoutGapsOrRepeats() {
        seedOld()
        // The paging functions write into these states directly, with no screen involved.
        val rows = mutableStateOf<List<JSONObject>>(emptyList())
        val more = mutableStateOf(false)
        val mine = mutableStateOf<List<JSONObject>>(emptyList())
        runBlocking { loadFirstPage(rows, more, mine) }
        // The first page has 50 rows, and more is set because older rows remain.
        assertEquals(50, rows.value.size)
        assertTrue(more.value)
        val total = StubServer.sql("SELECT count(*) AS n FROM branetia_originals WHERE status = 'published'").getJSONObject(0).getInt("n")
        // Keeps loading until load clears more.
        while (more.value) runBlocking { load(rows, more, mine, false) }
        val times = rows.value.map { it.getString("created_at") }
        assertEquals(total, rows.value.size)
        // Newest-first order across every page boundary, together with as many distinct codes as
        // published rows, means no row repeats and none is skipped.
        assertEquals(times.sortedDescending(), times)
        assertEquals(total, rows.value.map { it.getString("code") }.toSet().size)
    }

    companion object {
        /**
         * One temporary directory for the whole class, shared by file() and by Picked, which has
         * no reference to the test instance.
         */
        val dir: File = java.nio.file.Files.createTempDirectory("picked").toFile()
        /**
         * Counts seedOld calls, so each call's rows get their own minute.
         */
        private var seeds = 0
    }
}
