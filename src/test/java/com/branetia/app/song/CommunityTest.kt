/*
 * Exercises lyrics, objections, votes, reports, song submission and the charts through the UI,
 * with StubServer as the backend and its tables read and seeded by raw SQL. Each test starts and
 * resets the stub, clears LyricsEntry.pending and launches the app. signIn runs the stub's
 * email-code flow, and lyric inserts rows directly so the UI has state to show. The helpers wait
 * on visible texts or on the navigation stack rather than on fixed delays, and enabled reads
 * Compose semantics to tell whether a button can be pressed.
 */
package com.branetia.app.song

import android.app.Activity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.view.View
import android.view.ViewGroup
import com.branetia.app.MainActivity
import com.branetia.app.TovApp
import com.branetia.app.testing.closeApp
import com.branetia.app.testing.StubServer
import com.branetia.app.testing.click
import com.branetia.app.testing.idle
import com.branetia.app.testing.idleUntil
import com.branetia.app.testing.launchApp
import com.branetia.app.testing.texts
import com.branetia.app.testing.type
import com.branetia.app.ui.LyricsEntry
import com.branetia.app.ui.Nav
import com.branetia.app.ui.Route
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** Lyrics, objections, votes and reports on the song page, Submit a song and the charts, against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class CommunityTest {
    private lateinit var c: ActivityController<MainActivity>
    private val a: Activity get() = c.get()

    @Before fun start() {
        StubServer.start()
        StubServer.reset()
        // pending is static, so a post left pending by one test would otherwise open after a
        // sign-in in another.
        LyricsEntry.pending = null
        c = launchApp()
    }

    @After fun stop() = closeApp()

    /**
     * Sends a code and then verifies with the code the stub holds for that address. runBlocking
     * runs both calls to completion on the test thread, and each must return true.
     */
    private fun signIn(email: String) = runBlocking {
        assertTrue(TovApp.account.sendCode(email))
        assertTrue(TovApp.account.verify(email, StubServer.code(email)!!))
    }

    /**
     * Waits until the text until is on screen, by default the Lyrics heading, so the page has
     * loaded before the test goes on.
     */
    private fun song(id: String, until: String = "Lyrics") {
        Nav.push(Route.Song(id))
        assertTrue(idleUntil { until in texts(a) })
    }

    /** Waits until the page on top is the song page again. */
    private fun back() = assertTrue(idleUntil { Nav.stack.lastOrNull() is Route.Song })

    /**
     * The failure message lists every current text, to show what was there instead.
     */
    private fun see(text: String) = assertTrue("$text in ${texts(a)}", idleUntil { text in texts(a) })

    /** Whether the clickable node at or above [text] is enabled. */
    private fun enabled(text: String): Boolean {
        // Settles pending work first so the semantics tree matches the current screen.
        idle()
        // Gathers the unmerged semantics root of every Compose view under v by walking the view
        // tree recursively.
        fun roots(v: View): List<SemanticsNode> = (if (v is ViewRootForTest) listOf(v.semanticsOwner.unmergedRootSemanticsNode) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { roots(v.getChildAt(it)) } else emptyList())
        // Flattens a node and all its descendants, depth first.
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        // Finds the first node whose Text equals text exactly. first throws when there is none,
        // which fails the test.
        var n: SemanticsNode? = roots(a.window.decorView).flatMap { it.all() }
            .first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true }
        // A button's label is usually a child text node, so this climbs to the nearest ancestor
        // that has an OnClick action.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        // Enabled means the Disabled property is absent. The !! fails if no clickable ancestor was
        // found.
        return n!!.config.getOrNull(SemanticsProperties.Disabled) == null
    }

    /**
     * Inserts a lyric for user on song, by default 1001, with the given status. RETURNING yields
     * the new id, and reports extra report rows are tied to it, each from a separate user r0, r1
     * and so on.
     */
    private fun lyric(user: String, body: String, status: String = "published", reports: Int = 0, song: String = "1001") {
        val id = StubServer.sql("INSERT INTO branetia_lyrics (user_id, song_id, lang, body, status, created_at) " +
            "VALUES (?, ?, 'en', ?, ?, '2026-12-18') RETURNING id", user, song, body, status).getJSONObject(0).getLong("id")
        repeat(reports) { StubServer.sql("INSERT INTO branetia_lyric_reports (user_id, lyric_id) VALUES (?, ?) RETURNING id", "r$it", id) }
    }

    @Test fun lyricsNeedTwentyCharactersThenShowAndCanBeEditedAndDeleted() {
        signIn("poster@example.org")
        song("1001", "No lyrics for this song yet")
        click(a, "Post lyrics")
        assertEquals(Route.Lyrics("1001"), Nav.stack.last())
        // This text is 19 characters, one short of the 20 that Post needs.
        type(a, "Lyrics", "nineteen characters")
        assertFalse(enabled("Post"))
        type(a, "Lyrics", "Amazing grace, how sweet the sound")
        assertTrue(enabled("Post"))
        click(a, "Post")
        back()
        see("Amazing grace, how sweet the sound")
        click(a, "Post my lyrics")
        see("Save changes")
        // The edit field is picked by the start of the already posted words.
        type(a, "Amazing grace, how sweet", "Amazing grace, that saved a wretch like me")
        click(a, "Save changes")
        back()
        see("Amazing grace, that saved a wretch like me")
        click(a, "Post my lyrics")
        see("Delete")
        click(a, "Delete")
        back()
        see("No lyrics for this song yet")
    }

    @Test fun votesChangeCountsSwitchInPlaceAndASecondTapWithdraws() {
        lyric("other", "Through many dangers, toils and snares")
        signIn("voter@example.org")
        // Traced: Agree goes from 0 to 1. Disagree then moves the stance, so Disagree shows 1 and
        // Agree shows 0 again. A second tap on Disagree withdraws it and leaves no vote rows.
        song("1001", "👍 Agree 0")
        click(a, "👍 Agree 0")
        see("👍 Agree 1")
        click(a, "👎 Disagree 0")
        see("👎 Disagree 1")
        assertTrue("👍 Agree 0" in texts(a))
        // The upsert on (lyric_id, user_id) replaced the stance: one row, now -1.
        val rows = StubServer.sql("SELECT stance FROM branetia_lyric_votes")
        assertEquals(1, rows.length()); assertEquals(-1, rows.getJSONObject(0).getInt("stance"))
        click(a, "👎 Disagree 1")
        see("👎 Disagree 0")
        assertEquals(0, StubServer.sql("SELECT * FROM branetia_lyric_votes").length())
    }

    @Test fun reportAndWithdraw() {
        lyric("other", "Through many dangers, toils and snares")
        signIn("reporter@example.org")
        song("1001", "Report")
        click(a, "Report")
        see("Reported")
        // Reporting adds one row, and a tap on Reported removes it again.
        assertEquals(1, StubServer.sql("SELECT * FROM branetia_lyric_reports").length())
        click(a, "Reported")
        see("Report")
        assertEquals(0, StubServer.sql("SELECT * FROM branetia_lyric_reports").length())
    }

    @Test fun hiddenItemsAreLeftOutFoldedOnesOpenOnTapAndTheBestVotedLeads() {
        lyric("u1", "A hidden version of the words", status = "hidden")
        lyric("u2", "A version reported five times", reports = 5)
        lyric("u3", "A version reported four times", reports = 4)
        // INSERT … SELECT gives u3's lyric one up-vote, from user v.
        StubServer.sql("INSERT INTO branetia_lyric_votes (user_id, lyric_id, stance) SELECT 'v', id, 1 FROM branetia_lyrics WHERE user_id = 'u3' RETURNING id")
        // The hidden lyric is never counted. u3's voted lyric leads, so only u2's lyric is listed
        // under Other versions. Even after the list opens, it stays folded behind … until that is
        // tapped.
        song("1001", "Other versions (1)")
        assertTrue(texts(a).contains("A version reported four times"))
        click(a, "Other versions (1)")
        assertFalse(texts(a).contains("A version reported five times"))
        assertFalse(texts(a).contains("A hidden version of the words"))
        click(a, "…")
        assertTrue(texts(a).contains("A version reported five times"))
    }

    @Test fun objectionNeedsTenCharactersThenShowsAndCanBeVotedOn() {
        signIn("objector@example.org")
        song("1001", "I disagree")
        click(a, "I disagree")
        assertEquals(Route.Objection("1001"), Nav.stack.last())
        // too short is 9 characters, one under the 10 that Submit needs.
        type(a, "Your reason", "too short")
        assertFalse(enabled("Submit"))
        type(a, "Your reason", "The second verse leans on feeling")
        click(a, "Submit")
        back()
        see("The second verse leans on feeling")
        click(a, "👍 Agree 0")
        see("👍 Agree 1")
    }

    @Test fun signedOutActionsLeadToSignInAndAPendingPostOpensAfter() {
        lyric("other", "Through many dangers, toils and snares")
        song("1001", "👍 Agree 0")
        // Signed out, each action pushes Login. Nav.pop and idle return to the song page before
        // the next action.
        for (action in listOf("👍 Agree 0", "Report", "I disagree")) {
            see(action)
            click(a, action)
            assertEquals(Route.Login, Nav.stack.last())
            Nav.pop(); idle()
        }
        see("Post my lyrics")
        // This tap also pushes Login but keeps the post pending, so a sign-in alone is enough to
        // open the Lyrics editor for 1001.
        click(a, "Post my lyrics")
        assertEquals(Route.Login, Nav.stack.last())
        signIn("late@example.org")
        assertTrue(idleUntil { Nav.stack.lastOrNull() == Route.Lyrics("1001") })
    }

    @Test fun submitASong() {
        Nav.push(Route.Submit)
        // Submit stays disabled until the required Title field has text.
        assertFalse(enabled("Submit"))
        type(a, "Title *", "A Hymn Not Yet Here")
        click(a, "Submit")
        see("Got it — thank you! We’ll look at it soon.")
        val row = StubServer.sql("SELECT kind, title, source FROM branetia_song_submissions").getJSONObject(0)
        // Joins kind, title and source with spaces so that one comparison checks all three columns
        // of the stored row.
        assertEquals("missing A Hymn Not Yet Here android", "${row["kind"]} ${row["title"]} ${row["source"]}")
        click(a, "Submit another")
        // Submit another empties the form, so the title is gone and Submit is disabled again.
        assertFalse("A Hymn Not Yet Here" in texts(a))
        assertFalse(enabled("Submit"))
    }

    @Test fun chartsRankSongsByListensAndContributorsFromTheBackend() {
        // Three listens for 1003 and one for 1004, so 1003 leads with Listens: 3.
        repeat(3) { TovApp.listens.add("1003") }
        TovApp.listens.add("1004")
        Nav.push(Route.Chart("songs"))
        see("Listens: 3")
        val shown = texts(a)
        // The range test also fails when either title is missing: -1 lies outside the range, or it
        // makes the range empty.
        assertTrue(shown.indexOf("聖哉聖哉聖哉") in 0 until shown.indexOf("我心靈得安寧"))
        StubServer.sql("INSERT INTO branetia_profiles (user_id, code, name) VALUES ('u1', 'c1', 'Mary'), ('u2', 'c2', 'John') RETURNING id")
        // u1 has two lyrics and u2 has one, so Mary, with 2 uploads, must rank above John.
        for ((u, s) in listOf("u1" to "1001", "u1" to "1003", "u2" to "1001")) lyric(u, "Words by $u", song = s)
        Nav.push(Route.Chart("users"))
        see("2 uploads")
        val users = texts(a)
        assertTrue(users.indexOf("Mary") in 0 until users.indexOf("John"))
    }
}
