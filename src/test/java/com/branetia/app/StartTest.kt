/*
 * Drives the launched app through its tab bar against the stub server. It checks what each tab
 * shows and how the back button unwinds navigation. Starting on Home, the test taps each tab and
 * looks for a text only that screen shows. It then pushes a page while on Browse and presses back
 * twice: the first press pops the page, and the second returns from Browse to Home.
 */
package com.branetia.app

import com.branetia.app.testing.StubServer
import com.branetia.app.testing.click
import com.branetia.app.testing.launchApp
import com.branetia.app.testing.closeApp
import com.branetia.app.testing.texts
import com.branetia.app.ui.Nav
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp") // tall enough for Home's sections to be composed
class StartTest {
    @After fun tearDown() = closeApp()

    @Test
    fun startsOnHomeAndEachTabShowsItsScreenAndBackReturnsHome() {
        StubServer.start()
        val a = launchApp().get()
        val home = texts(a)
        assertTrue(home.toString(), home.containsAll(listOf("Christian songs,\nrated for theology", "Featured reviews")))
        // The expected count is read from the catalogue at run time, so the check follows whatever
        // catalogue the app holds rather than a fixed number.
        assertTrue(home.toString(), home.contains("${TovApp.catalog.songs.size} songs"))
        // Each tab shows its own screen (the tab bar labels stay below).
        for ((tab, title) in listOf("Browse" to "Topics", "Search" to "Songs, artists", "Playlists" to "Favorites", "Me" to "Sign in")) {
            // Each title is matched with contains rather than equality, because the matching
            // screen text may hold more than the title alone.
            click(a, tab)
            assertTrue("$tab: ${texts(a)}", texts(a).any { it.contains(title) })
        }
        // Back pops an open page, then returns to Home.
        click(a, "Browse")
        Nav.push(com.branetia.app.ui.Route.Favorites)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(com.branetia.app.ui.Tab.Browse, Nav.tab)
        assertTrue(Nav.stack.isEmpty())
        // With the stack already empty, this second press changes the tab instead of popping a
        // page.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(com.branetia.app.ui.Tab.Home, Nav.tab)
        assertTrue(texts(a).contains("Featured reviews"))
    }
}
