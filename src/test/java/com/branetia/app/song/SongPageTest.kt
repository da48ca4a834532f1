/*
 * Checks what the song page for 1001 shows and where its buttons, chips and other versions lead.
 * Each test starts the stub server, opens a Songs list for Grace holding 1001 and 1002, and taps
 * the first title. It then asserts that the Song route for 1001 is on top and waits until the
 * review's Disagree with this review? text shows, so the review has loaded before any check runs.
 */
package com.branetia.app.song

import android.app.Activity
import com.branetia.app.MainActivity
import com.branetia.app.TovApp
import com.branetia.app.testing.closeApp
import com.branetia.app.testing.StubServer
import com.branetia.app.testing.click
import com.branetia.app.testing.idleUntil
import com.branetia.app.testing.launchApp
import com.branetia.app.testing.texts
import com.branetia.app.ui.Nav
import com.branetia.app.ui.Route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** The Song page of 奇異恩典 (1001): its parts and where its chips and versions lead. */
@RunWith(RobolectricTestRunner::class)
class SongPageTest {
    private lateinit var c: ActivityController<MainActivity>
    private val a: Activity get() = c.get()

    @Before fun open() {
        StubServer.start()
        c = launchApp()
        Nav.push(Route.Songs("Grace", listOf("1001", "1002")))
        click(a, "奇異恩典")
        assertEquals(Route.Song("1001"), Nav.stack.last())
        assertTrue(idleUntil { "Disagree with this review?" in texts(a) })
    }

    @After fun stop() = closeApp()

    @Test fun showsItsParts() {
        val shown = texts(a)
        for (part in listOf("奇異恩典", "Amazing Grace", "晨光诗班", "4.5", "Lyrics: John Newton", "Translation: 佚名",
            "Album: 古典圣诗 第一辑", "Theology review", "A classic testimony hymn centred on grace.", "Depth: 中等", "见证",
            "See the reasoning", "Grace", "Salvation", "以弗所书 2:8", "Other languages", "Grace Street Singers",
            "Play", "Save", "Like", "Add to playlist", "Lyrics", "No lyrics for this song yet", "I disagree"))
            // The message lists every shown text, so a missing part can be spotted at once.
            assertTrue("$part in $shown", part in shown)
        // Save and Like set flags in the store and relabel their buttons. Add to playlist opens a
        // choice that offers New playlist.
        click(a, "Save")
        click(a, "Like")
        assertTrue(TovApp.store.isSaved("1001") && TovApp.store.isLiked("1001"))
        assertTrue("Saved" in texts(a) && "Liked" in texts(a))
        click(a, "Add to playlist")
        assertTrue("New playlist" in texts(a))
    }

    @Test fun reasoningToggleOpensAndHidesTheParts() {
        val reason = "Built around grace; echoes salvation by faith and speaks plainly of sin and pardon."
        // The reasoning stays off screen until the toggle is tapped. Opening it shows the
        // per-criterion scores and quotes, and Hide reasoning removes them and restores the label.
        assertFalse(reason in texts(a))
        click(a, "See the reasoning")
        val open = texts(a)
        for (part in listOf(reason, "Biblical Accuracy  ★★★★★ 4.5", "“Amazing grace! how sweet the sound”",
            "· God's grace and faithfulness", "Theological Clarity  ★★★★★ 5.0"))
            assertTrue("$part in $open", part in open)
        click(a, "Hide reasoning")
        assertFalse(reason in texts(a))
        assertTrue("See the reasoning" in texts(a))
    }

    @Test fun topicChipOpensTheTopicsSongs() {
        click(a, "Grace")
        // The chip pushes the topic's own Songs route, with three ids and a topic link, not the
        // two-id list that setup opened from.
        assertEquals(Route.Songs("Grace", listOf("1001", "1002", "1009"), "https://songbook.example/topic/grace"), Nav.stack.last())
        assertTrue("Grace Greater Than Our Sin" in texts(a))
    }

    @Test fun verseChipShowsTheVerse() {
        val verse = "8 For by grace are ye saved through faith; and that not of yourselves: it is the gift of God:"
        // The verse is off screen until its chip is tapped. Only the text is checked afterwards,
        // not the route.
        assertFalse(verse in texts(a))
        click(a, "以弗所书 2:8")
        assertTrue("${texts(a)}", verse in texts(a))
    }

    @Test fun relatedVersionOpensItsPage() {
        // Tapping another version's singer opens song 1002. Its album line proves that the page
        // loaded, and it shares 1001's title.
        click(a, "Grace Street Singers")
        assertEquals(Route.Song("1002"), Nav.stack.last())
        assertTrue(idleUntil { "Album: Hymns at Dawn" in texts(a) })
        assertTrue("奇異恩典" in texts(a))
    }
}
