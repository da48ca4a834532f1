/*
 * Exercises sign-in, sign-out, the public name and mark syncing through the app's screens, with
 * the backend stub behind them. Each test launches the app fresh. see polls until some on-screen
 * text contains the wanted string, and on failure it reports the whole screen. The companion
 * signIn runs sendCode and then verify with the code the stub recorded. AccountRulesTest imports
 * and reuses it.
 */
package com.branetia.app.account

import com.branetia.app.MainActivity
import com.branetia.app.TovApp
import com.branetia.app.data.Account
import com.branetia.app.data.Store
import com.branetia.app.testing.closeApp
import com.branetia.app.testing.StubServer
import com.branetia.app.testing.click
import com.branetia.app.testing.idleUntil
import com.branetia.app.testing.launchApp
import com.branetia.app.testing.session
import com.branetia.app.testing.texts
import com.branetia.app.testing.type
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account's jobs as a user meets them, against the backend stub. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private lateinit var a: MainActivity
    private val account get() = TovApp.account

    @Before fun up() { StubServer.start(); a = launchApp().get() }
    @After fun down() = closeApp()

    private fun see(text: String) = assertTrue(texts(a).toString(), idleUntil { texts(a).any { it.contains(text) } })

    @Test fun emailCodeSignsInOnlyWithTheMailedCode() {
        val mail = "e${System.nanoTime()}@test.example"
        click(a, "Me"); click(a, "Sign in")
        // An address without an at sign must never reach the stub: no code is recorded, and the
        // form stays on Send code.
        type(a, "Email", "no-at-sign"); click(a, "Send code")
        assertNull(StubServer.code("no-at-sign")); see("Send code")
        type(a, "Email", mail); click(a, "Send code")
        see("6-digit code")
        val code = StubServer.code(mail)!!
        // Adds one to the mailed code modulo a million and pads it to six digits. The wrong code
        // is therefore always six digits long and never equals the real one; for example, 999999
        // becomes 000000.
        type(a, "6-digit code", ((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0'))
        // nth = -1 targets the last Sign in on screen, the form's own button.
        click(a, "Sign in", nth = -1)
        see("Wrong or expired code"); assertFalse(account.signedIn)
        type(a, "6-digit code", code); click(a, "Sign in", nth = -1)
        see(mail); see("Sign out")
    }

    @Test fun googleSignInThenSignOut() {
        click(a, "Me"); click(a, "Sign in"); click(a, "Continue with Google")
        see("google.user@stand-in.example")
        click(a, "Sign out")
        see("Sign in to keep saves"); assertFalse(account.signedIn)
    }

    @Test fun publicNameChangeOutlivesRestart() {
        runBlocking { account.signInGoogle(a); account.setDisplayName("Old name") }
        click(a, "Me"); see("Public name: Old name")
        click(a, "Change"); type(a, "Old name", "Grace", nth = -1); click(a, "Save")
        see("Public name: Grace")
        // A new Account over the same preferences acts as a restart. It must find the session and
        // read the changed name back from the backend.
        val restarted = Account(a, TovApp.store)
        assertTrue(restarted.signedIn)
        assertEquals("Grace", runBlocking { restarted.myProfile().second })
    }

    @Test fun savedSongReachesTheAccountAndAFreshDevice() {
        val mail = "s${System.nanoTime()}@test.example"
        val (song, other) = TovApp.catalog.songs.map { it.id }.take(2)
        TovApp.store.toggle(Store.FAVORITE, song)
        signIn(account, mail)
        val uid = account.session!!.userId
        fun remote(kind: String) = StubServer.sql("SELECT song_id FROM branetia_marks WHERE user_id = ? AND kind = ?", uid, kind).toString()
        assertTrue(remote(Store.FAVORITE).contains(song))
        // The like is toggled after sign-in, so it must be pushed without another sign-in.
        // idleUntil waits for the row to appear in the stub.
        TovApp.store.toggle(Store.LIKE, other)  // pushed as it happens
        assertTrue(idleUntil { remote(Store.LIKE).contains(other) })

        // Clearing both preference files gives a fresh device: the new Store and Account start
        // empty and signed out. Signing in must then pull down both the favorite and the like.
        for (p in listOf("store", "account")) a.getSharedPreferences(p, 0).edit().clear().commit()
        val store = Store(a)
        val device = Account(a, store)
        assertFalse(device.signedIn)
        signIn(device, mail)
        assertEquals(listOf(song), store.saved); assertEquals(listOf(other), store.liked)
    }

    companion object {
        fun signIn(acc: Account, mail: String) = runBlocking {
            // account.error serves as the assertion message, so a failed verify reports the reason
            // the account recorded.
            assertTrue(acc.sendCode(mail)); assertTrue(acc.error, acc.verify(mail, StubServer.code(mail)!!))
        }
    }
}
