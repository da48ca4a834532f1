/*
 * Covers the Playlists tab and the pages reached from it: a playlist, favorites, a shared list and
 * an author's profile. Tests drive the UI against the backend stub and check both the local Store
 * and the stub's rows. Each test resets the stub before launching, so public lists from earlier
 * tests do not appear. Checks that follow publishing, playing or deleting poll with idleUntil,
 * because that work finishes asynchronously.
 */
package com.branetia.app.lists

import android.content.Intent
import com.branetia.app.MainActivity
import com.branetia.app.TovApp
import com.branetia.app.data.Store
import com.branetia.app.testing.StubServer
import com.branetia.app.testing.click
import com.branetia.app.testing.idleUntil
import com.branetia.app.testing.launchApp
import com.branetia.app.testing.closeApp
import com.branetia.app.testing.texts
import com.branetia.app.testing.type
import com.branetia.app.ui.Nav
import com.branetia.app.ui.Route
import com.branetia.app.ui.playlistLink
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Lists tab, Favorites, Playlist, Shared and Profile pages against the backend stub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class ListsTest {
    private lateinit var a: MainActivity
    private val store get() = TovApp.store
    /**
     * Looks songs up by id, so assertions use the catalogue's titles rather than fixed strings.
     */
    private val song get() = TovApp.catalog.byId

    @Before fun up() { StubServer.start(); StubServer.reset(); a = launchApp().get() }
    @After fun down() = closeApp()

    private fun see(text: String) = assertTrue("$text in ${texts(a)}", idleUntil { texts(a).any { it.contains(text) } })

    @Test fun playlistIsCreatedFilledFromSongPagesTrimmedPlayedAndDeleted() {
        click(a, "Playlists"); click(a, "New playlist")
        type(a, "", "Evening", nth = -3); click(a, "Save")  // the dialog's empty name field, before its two buttons
        val p = store.playlists.single { it.name == "Evening" }
        // Saving a new playlist opens it at once.
        assertEquals(Route.Playlist(p.id), Nav.stack.last())
        see("No songs yet")
        for (id in listOf("1003", "1004")) {
            Nav.push(Route.Song(id)); see("Add to playlist")
            // Each song is added from its own page: choose the list in the dialog, confirm with
            // Done, then pop back to the playlist.
            click(a, "Add to playlist"); click(a, "Evening"); click(a, "Done")
            Nav.pop()
        }
        see(song["1003"]!!.title); see(song["1004"]!!.title)
        // The first Remove button belongs to the first song, 1003, so only 1004 is left.
        click(a, "Remove from playlist")
        assertEquals(listOf("1004"), store.get(p.id)!!.songs)
        assertFalse(song["1003"]!!.title in texts(a))
        click(a, "▶ Play all")
        // Play all starts at the list's first song, here the only one left.
        assertTrue(idleUntil { TovApp.player.current == "1004" })
        click(a, "Delete playlist"); click(a, "Delete")
        // Deleting also closes the page, so the navigation stack empties along with the store
        // entry.
        assertTrue(idleUntil { store.get(p.id) == null && Nav.stack.isEmpty() })
        assertFalse("Evening" in texts(a))
    }

    @Test fun publishedListIsPublicSharedForkedOnItsAuthorsProfileAndUnpublished() {
        val mail = "l${System.nanoTime()}@test.example"
        // Signs in and sets a public name directly, so publishing has a name to confirm.
        runBlocking {
            assertTrue(TovApp.account.sendCode(mail) && TovApp.account.verify(mail, StubServer.code(mail)!!))
            TovApp.account.setDisplayName("Ann Vale")
        }
        val plan = """{"days":7}"""
        val p = store.create("Morning", listOf("1003", "1004"), plan = plan)
        Nav.push(Route.Playlist(p.id)); click(a, "Publish")
        // The public name is confirmed (and may be changed) before publishing.
        see("Publish under this name")
        // Changing the name in the confirmation updates the public profile too, as the myProfile
        // check below shows.
        type(a, "Ann Vale", "Ruth"); click(a, "Save")
        assertTrue(idleUntil { store.get(p.id)?.published != null })
        val code = store.get(p.id)!!.code!!
        // Publishing opens a share chooser; the intent it wraps must carry the link built from the
        // list's code.
        val shared = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains(playlistLink(code)))
        assertEquals("Ruth", runBlocking { TovApp.account.myProfile().second })
        // Publish state is kept on the list, across a restart.
        Store(a).get(p.id)!!.let { assertEquals(code, it.code); assertNotNull(it.published) }

        // A second public list: 1004 is picked twice this week, 1003 once.
        val other = store.create("Noon", listOf("1004"))
        // Publishes through the account directly, skipping the name dialog.
        runBlocking { TovApp.account.publish(other, true) }
        click(a, "Playlists")
        see("Most picked this week")
        val week = texts(a)
        val (first, second) = listOf(song["1004"]!!.title, song["1003"]!!.title).map { week.indexOf(it) }
        // The more-picked song comes first, its ×2 count sits between the two titles, and a ×1
        // count appears for the other.
        assertTrue(week.toString(), first in 0 until second && week.indexOf("×2") in first until second && "×1" in week)
        assertEquals(week.toString(), 2, week.count { it == "Morning" })  // my list and its public row
        click(a, "Home"); see("Morning")

        // Opened by its code, as Shared: a copy keeps the code and the plan and opens as mine.
        Nav.push(Route.Shared(code)); see("By Ruth")
        click(a, "Save a copy")
        // The copy opens as a new playlist with its own id.
        val copy = (Nav.stack.last() as Route.Playlist).id
        assertNotEquals(p.id, copy)
        // The copy records the shared code as its origin and keeps the plan and songs of the
        // original.
        store.get(copy)!!.let { assertEquals(code, it.forkedFrom); assertEquals(plan, it.plan); assertEquals(p.songs, it.songs) }
        // Back on the Lists tab: the public row (last "Morning", after my two) opens it again; its author's profile lists it.
        click(a, "Playlists"); see("Most picked this week"); click(a, "Morning", nth = -1)
        see("By Ruth"); click(a, "By Ruth")
        see("2 public playlists"); see("Noon"); see("Morning")

        // Deleting a public list unpublishes it first.
        Nav.push(Route.Playlist(other.id)); click(a, "Delete playlist"); click(a, "Delete")
        assertTrue(idleUntil { store.get(other.id) == null })
        // The backend row is still there after the local delete, but published_at is null, so the
        // list is no longer public.
        assertTrue(StubServer.sql("SELECT published_at FROM branetia_playlists WHERE playlist_id = ?", other.id).getJSONObject(0).isNull("published_at"))

        Nav.push(Route.Playlist(p.id)); click(a, "Unpublish")
        assertTrue(idleUntil { store.get(p.id)?.published == null })
        // A new Store confirms that the unpublished state was saved, not only held in memory.
        assertNull(Store(a).get(p.id)!!.published)
        Nav.push(Route.Shared(code)); see("This playlist is not public")
    }

    @Test fun dontPlaySongIsRestoredAndFavoritesListSavedSongs() {
        // Both songs start unmarked, so each toggle adds a mark: 1005 becomes skipped and 1006 a
        // favorite.
        store.toggle(Store.SKIP, "1005"); store.toggle(Store.FAVORITE, "1006")
        click(a, "Playlists")
        see("Don't play"); see(song["1005"]!!.title)
        click(a, "Restore")
        assertFalse(store.isSkipped("1005"))
        // With no skipped song left, the Don't play section disappears entirely.
        assertFalse("Don't play" in texts(a))
        click(a, "Favorites")
        see(song["1006"]!!.title)
        click(a, "▶ Play all")
        assertTrue(idleUntil { TovApp.player.current == "1006" })
    }
}
