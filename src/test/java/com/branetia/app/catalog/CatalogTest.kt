/*
 * Checks Home, Search and Browse as a user sees them once the stub site's catalogue has loaded;
 * that catalogue adds song 1013 to the twelve bundled songs. start waits until 1013 is in the
 * catalogue, so every test runs on thirteen songs. opened reads the Songs route that a tap pushed.
 * shows idles for up to five seconds until all the given texts are composed, because lazy lists
 * compose only some of their items per frame.
 */
package com.branetia.app.catalog

import android.app.Activity
import com.branetia.app.MainActivity
import com.branetia.app.TovApp
import com.branetia.app.testing.closeApp
import com.branetia.app.testing.StubServer
import com.branetia.app.testing.click
import com.branetia.app.testing.idleUntil
import com.branetia.app.testing.launchApp
import com.branetia.app.testing.texts
import com.branetia.app.testing.type
import com.branetia.app.ui.Nav
import com.branetia.app.ui.Route
import com.branetia.app.ui.Tab
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The catalogue as a user meets it: Home, Search and Browse, after the site's newer catalogue (1013 added) is in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class CatalogTest {
    private lateinit var app: ActivityController<MainActivity>
    private lateinit var a: Activity

    @Before fun start() {
        StubServer.start()
        app = launchApp()
        a = app.get()
        // The stub's catalogue adds 成為我異象 (1013) to the twelve bundled songs.
        assertTrue(idleUntil { "1013" in TovApp.catalog.byId })
    }

    @After fun stop() = closeApp()

    private fun opened() = Nav.stack.last() as Route.Songs

    /** Lazy lists compose in frames: runs them until [all] are on screen. */
    private fun shows(vararg all: String) = assertTrue(texts(a).toString(), idleUntil(5_000) { texts(a).containsAll(all.toList()) })

    @Test fun homeListsTheSongsWithTheOneTheSiteAdded() {
        shows("奇異恩典", "Amazing Grace", "All 13 songs")
        click(a, "All 13 songs")
        // Tapping the count opens every song in id order, 1001 through 1013.
        assertEquals((1001..1013).map { "$it" }, opened().ids)
    }

    @Test fun searchFindsByTraditionalSimplifiedArtistAndEnglishTitle() {
        click(a, "Search")
        type(a, "Songs, artists", "奇異")
        shows("奇異恩典")
        // Each new query is typed over the previous one, so the field is found by the text it
        // currently holds.
        var last = "奇異"
        for ((q, song) in listOf("奇异" to "奇異恩典", "林晓风" to "何等恩友慈仁救主", "Holy" to "聖哉聖哉聖哉", "異象" to "成為我異象")) {
            type(a, last, q)
            shows(song)
            last = q
        }
        // A blank query shows neither results nor the no-results message.
        type(a, last, "  ")
        assertFalse("奇異恩典" in texts(a))
        assertFalse("No results." in texts(a))
    }

    @Test fun browseRanksTopicsAndArtistsByCountKeepsBooksInOrderAndOpensExactlyTheirSongs() {
        click(a, "Browse")
        shows("Peace")
        // Keeps only the given names, in the order they appear on screen, so the assertion checks
        // ranking rather than presence.
        fun order(names: List<String>) = texts(a).filter { it in names }
        // 赞美 and 信靠 have 4 songs each (赞美 first in the file), 恩典 3, ...
        assertEquals(listOf("Praise", "Trust", "Grace", "Salvation", "Peace"),
            order(listOf("Grace", "Salvation", "Praise", "Peace", "Trust")))
        click(a, "Trust")
        // The route carries the topic's song ids and a share link.
        assertEquals(Route.Songs("Trust", listOf("1004", "1005", "1010", "1012"), "https://songbook.example/topic/trust"), opened())
        shows("Trust · 4")
        Nav.pop()
        click(a, "Artists")
        shows("Psalm Hall Trio")
        assertEquals(listOf("Morning Light Choir", "Lin Xiaofeng", "Grace Street Singers", "Psalm Hall Trio"),
            order(listOf("Lin Xiaofeng", "Grace Street Singers", "Morning Light Choir", "Psalm Hall Trio")))
        click(a, "Psalm Hall Trio")
        // No slug, no share link.
        assertEquals(Route.Songs("Psalm Hall Trio", listOf("1012"), null), opened())
        Nav.pop()
        click(a, "Books")
        shows("Romans")
        assertEquals(listOf("Psalms", "Isaiah", "John", "Romans"), order(listOf("Romans", "John", "Isaiah", "Psalms")))
        // Books keep a fixed order rather than a count ranking. Philippians opens its two songs,
        // with a link ending in the book's code.
        click(a, "Philippians")
        assertEquals(Route.Songs("Philippians", listOf("1004", "1011"), "https://songbook.example/book/PHP"), opened())
    }
}
