/*
 * Drives the app's shared player under Robolectric, through its own calls and through taps in the
 * UI, with the stub server supplying the audio. Each test starts the stub, clears any failures set
 * by fail and launches MainActivity, then clears failures again and closes the app afterwards.
 * Most tests start a queue through play, then check queue, index, repeat, position and the store
 * through TovApp's player and store. The audio shadow in the config moves playback positions with
 * Robolectric's fake clock, so checks on time, such as the 3 s Prev rule, behave as they would in
 * real playback.
 */
package com.branetia.app.playback

import com.branetia.app.MainActivity
import com.branetia.app.TovApp
import com.branetia.app.data.Player
import com.branetia.app.testing.closeApp
import com.branetia.app.testing.SessionFixture
import com.branetia.app.testing.StubServer
import com.branetia.app.testing.click
import com.branetia.app.testing.idle
import com.branetia.app.testing.idleUntil
import com.branetia.app.testing.launchApp
import com.branetia.app.testing.session
import com.branetia.app.testing.texts
import com.branetia.app.ui.Nav
import com.branetia.app.ui.Route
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

/** Playback against the audio stub: the app's Player, its MediaController and PlaybackService. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealtimeAudioTrackShadow::class], instrumentedPackages = ["androidx.media3.common.util"])
class PlaybackTest {
    /**
     * The controller for the launched activity. The getter a reads its current instance on each
     * use.
     */
    private lateinit var app: ActivityController<MainActivity>
    private val a get() = app.get()
    /**
     * These are getters, so each use reads TovApp's player and store as they are at that moment.
     */
    private val p get() = TovApp.player
    private val store get() = TovApp.store

    /**
     * heal runs before launch so that failures set with StubServer.fail in one test cannot carry
     * over into the next.
     */
    @Before fun start() { StubServer.start(); StubServer.heal(); app = launchApp() }
    @After fun stop() { StubServer.heal(); closeApp() }

    /**
     * Asserts, within 20 s of waiting, that ids[start] is current, playing and past 300 ms. The
     * position check proves that audio actually advanced, not only that the playing flag was set.
     */
    private fun play(ids: List<String>, start: Int = 0) {
        p.playAll(ids, start)
        assertTrue("plays", idleUntil(20_000) { p.playing && p.current == ids[start] && p.position > 300 })
    }

    @Test fun playOnSongPageStartsIt() {
        Nav.push(Route.Song("1001"))
        click(a, "Play")
        // The 1000 ms bar makes sure real playback has advanced before the test leaves the song
        // page.
        assertTrue(idleUntil(20_000) { p.playing && p.current == "1001" && p.position > 1000 })
        Nav.pop()
        // The mini player above the tabs shows the song, playing.
        assertTrue(texts(a).containsAll(listOf("奇異恩典", "Pause")))
        // Each entry of top(5) pairs an id with its listen count, so this one entry means the
        // single play counted exactly once.
        assertEquals(listOf("1001" to 1), TovApp.listens.top(5))
    }

    @Test fun playAllDropsDontPlaySongsButKeepsTheTappedOne() {
        store.toggle("skip", "1002"); store.toggle("skip", "1003")
        // Unplayable "x" and the second copy of 1001 go too; the tapped 1003 stays and starts.
        play(listOf("1001", "1002", "1003", "x", "1001", "1004"), start = 2)
        // Traced: 1002 is dropped as skip, 1003 is skip but was tapped and stays, x is unplayable
        // and the second 1001 is a repeat. That leaves 1001, 1003, 1004.
        assertEquals(listOf("1001", "1003", "1004"), p.queue)
        // With shuffle and no tapped song, both skip songs go and two remain. Only the set is
        // compared, because the order is random.
        p.playAll(listOf("1001", "1002", "1003", "1004"), shuffled = true)
        assertTrue(idleUntil { p.queue.size == 2 })
        assertEquals(setOf("1001", "1004"), p.queue.toSet())
    }

    @Test fun playMoreComesFirstInShuffleMoreOften() {
        store.toggle("more", "1002")
        val first = (1..200).map {
            p.playAll(listOf("1001", "1002", "1003"), shuffled = true)
            idle()
            p.queue.first()
        }
        // Weighted 4 to 1, "Play more" leads about 2 shuffles in 3, each other song about 1 in 6.
        assertTrue(first.count { it == "1002" } > 100)
        assertEquals(setOf("1001", "1002", "1003"), first.toSet())
    }

    @Test fun nowPlayingTransport() {
        play(listOf("1001", "1002", "1003"))
        Nav.push(Route.NowPlaying)
        click(a, "Next", nth = -1)
        assertTrue(idleUntil { p.index == 1 })
        // Right after Next the new song is near 0 ms, under 3 s, so Prev steps back from index 1
        // to 0.
        click(a, "Prev")
        assertTrue(idleUntil { p.index == 0 })
        p.seek(6000)
        assertTrue(idleUntil { p.position >= 6000 })
        // After 3 s, Prev restarts the song.
        click(a, "Prev")
        assertTrue(idleUntil { p.position < 3000 })
        assertEquals(0, p.index)
        // Each button is labelled with the current mode, and a tap moves the cycle off → all → one
        // → off.
        for ((from, to) in listOf("Repeat off" to "all", "Repeat all" to "one", "Repeat one" to "off")) {
            click(a, from); assertTrue(idleUntil { p.repeat == to })
        }
        click(a, "Shuffle")
        assertTrue(idleUntil { p.shuffle })
    }

    /**
     * The tall screen keeps all four queue rows laid out, so the nth Move up and Remove buttons
     * exist.
     */
    @Config(qualifiers = "w400dp-h1600dp") // the whole queue on screen
    @Test fun nowPlayingQueueJumpMoveRemoveSaveClear() {
        play(listOf("1001", "1002", "1003", "1004"))
        Nav.push(Route.NowPlaying)
        assertTrue("Queue · 4" in texts(a))
        click(a, "我心靈得安寧")
        assertTrue(idleUntil { p.current == "1004" && p.index == 3 })
        // nth = 3 is the fourth row, the playing 1004, which moves above 1003.
        click(a, "Move up", nth = 3)
        assertTrue(idleUntil { p.queue == listOf("1001", "1002", "1004", "1003") })
        // Removing the first row shifts the playing 1004 to index 1, and 1004 stays current.
        click(a, "Remove", nth = 0)
        assertTrue(idleUntil { p.queue == listOf("1002", "1004", "1003") })
        assertEquals("1004", p.current)
        // The first tap opens the save dialog and the second confirms it. Saving then pushes the
        // new playlist's route, so Nav.pop returns to Now Playing before Clear.
        click(a, "Save", nth = -1)
        click(a, "Save", nth = -1) // the dialog's name stays "Queue"
        val saved = store.playlists.single { it.name == "Queue" }
        assertEquals(listOf("1002", "1004", "1003"), saved.songs)
        assertEquals(Route.Playlist(saved.id), Nav.stack.last())
        Nav.pop()
        click(a, "Clear")
        assertTrue(idleUntil { p.queue.isEmpty() })
        assertFalse(p.playing)
    }

    @Test fun backupPlaysWhenMainFails() {
        // Only 1005's main source fails, so play's 20 s wait passing shows that the backup served
        // it without a toast.
        StubServer.fail("main", "1005")
        play(listOf("1005"))
        assertEquals(null, p.toast)
    }

    @Test fun threeFailedSongsStopWithAMessage() {
        StubServer.fail("main")
        StubServer.fail("backup", "1001", "1002", "1003")
        p.playAll(listOf("1001", "1002", "1003", "1004"))
        // The wait is longer because three songs each go through both sources before the message
        // appears.
        assertTrue(idleUntil(30_000) { texts(a).any { it.startsWith("Several songs in a row failed") } })
        // Stopped on the third song: 1004 (which would play) is never reached.
        idleUntil(2_000) { false }
        assertEquals(2, p.index)
        assertFalse(p.playing)
    }

    @Test fun restartRestoresTheQueuePaused() {
        play(listOf("1001", "1002", "1003"), start = 1)
        p.cycleRepeat()
        val prefs = a.getSharedPreferences("player", 0)
        // Waits until the saved JSON shows repeat all, so the state is on disk before the restart
        // below reads it.
        assertTrue(idleUntil(20_000, 50) { prefs.getString("state", "")!!.contains("\"repeat\":\"all\"") })
        // A restart: a new service with no items, a new Player reading the saved state.
        session.destroy()
        session = SessionFixture()
        // A new Player over the same catalog and store must rebuild the queue, index 1 and repeat
        // all from preferences once connected.
        val again = Player(a, TovApp.catalog, store).also { it.connect() }
        assertTrue(idleUntil { again.queue.size == 3 })
        assertEquals(listOf("1001", "1002", "1003"), again.queue)
        assertEquals(1, again.index)
        assertEquals("all", again.repeat)
        // After 1 s of fake time, the restored player must still be paused rather than resume on
        // its own.
        idleUntil(1_000) { false }
        assertFalse(again.playing)
    }

    @Test fun enqueueMovesAnExistingCopyAndMarksAreExclusive() {
        play(listOf("1001", "1002", "1003"))
        // A song already in the queue is moved, not copied: playNext puts 1003 right after the
        // current song, and addToQueue then moves it to the end.
        p.playNext("1003")
        assertTrue(idleUntil { p.queue == listOf("1001", "1003", "1002") })
        p.addToQueue("1003")
        assertTrue(idleUntil { p.queue == listOf("1001", "1002", "1003") })
        p.playNext("1001") // the playing song stays where it is
        // Lets 500 ms pass so that any unwanted reordering would show before the queue is
        // compared.
        idleUntil(500) { false }
        assertEquals(listOf("1001", "1002", "1003"), p.queue)
        // Play more, then Don't play: the second clears the first and takes the song out of the queue.
        p.mark("more")
        assertTrue(store.isMore("1001"))
        p.mark("skip")
        assertTrue(store.isSkipped("1001") && !store.isMore("1001"))
        assertTrue(idleUntil { p.queue == listOf("1002", "1003") })
    }
}
