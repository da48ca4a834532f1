/*
 * Checks the account layer directly against the backend stub, with no UI involved. It covers token
 * refresh, sign-out when a refresh is refused, the wording of failures, and the two-way merge of
 * marks and playlists on sign-in. Each test gets a fresh SessionFixture, and the token lifetime is
 * restored afterwards. exec sends raw SQL to the stub, so a test can plant or change backend rows
 * the app must then react to.
 */
package com.branetia.app.account

import com.branetia.app.TovApp
import com.branetia.app.account.AccountTest.Companion.signIn
import com.branetia.app.data.Account
import com.branetia.app.data.Store
import com.branetia.app.testing.SessionFixture
import com.branetia.app.testing.StubServer
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules sign-in and sync rest on: token refresh, error wording, merge on sign-in. */
@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    private lateinit var fixture: SessionFixture
    private val app get() = RuntimeEnvironment.getApplication()
    private val account get() = TovApp.account
    /**
     * The nanoTime suffix makes every address new, so each test signs up a user with no rows left
     * from earlier tests or runs.
     */
    private fun mail() = "r${System.nanoTime()}@test.example"
    /**
     * Parameters travel as a JSON array beside the SQL, in the order of its ? placeholders.
     */
    private fun exec(sql: String, vararg p: Any) =
        StubServer.post("/_stub/sql", JSONObject().put("sql", sql).put("params", JSONArray(p.toList())).toString())

    @Before fun up() { StubServer.start(); fixture = SessionFixture() }
    /**
     * Puts the token life back to 3600 so a test that shortened it cannot affect the next one.
     */
    @After fun down() { StubServer.tokenLife(3600); fixture.destroy() }

    @Test fun tokenIsRefreshedNearExpiryAndOn401AndARefusedRefreshSignsOut() {
        // With a 30-second token life, the fresh session already counts as near expiry, so the
        // first call refreshes it. The changed refresh token below shows this happened.
        StubServer.tokenLife(30)
        signIn(account, mail())
        val first = account.session!!.refreshToken
        runBlocking { account.myProfile() }
        assertNotEquals(first, account.session!!.refreshToken)

        // A token the backend refuses though it looks fresh: refreshed once and retried.
        val s = account.session!!
        // Writes a session whose access token the backend rejects but whose expiry lies far ahead.
        // Only a 401 from the backend can then cause the refresh. The new Account reads this
        // session as it would on app start.
        app.getSharedPreferences("account", 0).edit().putString("session", JSONObject().put("userId", s.userId)
            .put("accessToken", "bad").put("refreshToken", s.refreshToken).put("expiresAt", Long.MAX_VALUE / 2).toString()).commit()
        val restarted = Account(app, Store(app))
        runBlocking { restarted.myProfile() }
        assertNotEquals("bad", restarted.session!!.accessToken)

        // Revoking the user's refresh tokens makes the next refresh fail. That failure must sign
        // the account out and surface the expiry message.
        exec("UPDATE auth_refresh SET revoked = 1 WHERE user_id = ?", s.userId)
        val e = runBlocking { runCatching { restarted.call("branetia_chart_users", null) }.exceptionOrNull() }
        assertTrue(e is Account.Failure); assertFalse(restarted.signedIn)
        assertEquals("Sign-in expired, please sign in again", restarted.message(e!!))
    }

    @Test fun errorsReadInTheUsersLanguage() {
        assertEquals("Wrong or expired code", account.message(Account.Failure("Token has expired", 403, "otp_expired")))
        assertEquals("Sign-in expired, please sign in again", account.message(Account.Failure("JWT expired", 401, "PGRST301")))
        assertEquals("That already exists", account.message(Account.Failure("duplicate key", 409, "23505")))
        assertEquals("Request failed (400)", account.message(Account.Failure("bad", 400)))
        assertEquals("File is too large", account.message(Account.Failure("File is too large")))
        // Switches the language so the network error comes out in Chinese, then switches back so
        // the later English assertions hold.
        com.branetia.app.ui.L.set(false)
        assertEquals("网络连接失败，请检查网络", account.message(IOException("refused")))
        com.branetia.app.ui.L.set(true)
        // A real refusal: an RPC with a bad body comes back as a mapped failure, not the server's text.
        val e = runBlocking { runCatching { account.write("rest/v1/branetia_nothing", "GET") }.exceptionOrNull() }
        assertEquals("Please sign in first", account.message(e!!))
    }

    @Test fun signInMergesDeviceAndAccountBothWays() {
        val mail = mail()
        val (a, b, c) = listOf("song-a", "song-b", "song-c")
        signIn(account, mail)
        val uid = account.session!!.userId
        // Signs out so the device gathers local-only data before the second sign-in. The playlist
        // "both" shares its id with an account row; the playlist "local" exists only on the
        // device.
        account.signOut()
        val store = TovApp.store
        val both = store.create("Mine")
        val local = store.create("Only here")
        // Account side: c is a favorite and b is marked more. Device side, set below: a is a
        // favorite and b is skipped.
        exec("INSERT INTO branetia_marks (user_id, song_id, kind) VALUES (?, ?, 'favorite'), (?, ?, 'more')", uid, c, uid, b)
        // The account copy of "both" is 1000 ms newer than the device copy, so its name and songs
        // win the merge. remote1 exists only on the account.
        exec("INSERT INTO branetia_playlists (user_id, playlist_id, name, song_ids, updated_at) VALUES " +
            "(?, ?, 'Renamed', ?, ?), (?, 'remote1', 'From account', '[]', 1)", uid, both.id, "[\"$c\"]", both.updated + 1000, uid)
        store.toggle(Store.FAVORITE, a); store.toggle(Store.SKIP, b)

        signIn(account, mail)
        // Favorites become the union, a then c. The device's skip on b replaces the account's more
        // mark for b, so more ends empty locally and on the backend.
        assertEquals(listOf(a, c), store.saved)
        assertEquals(listOf(b), store.skip); assertEquals(emptyList<String>(), store.more)
        assertEquals("Renamed", store.get(both.id)!!.name); assertEquals(listOf(c), store.get(both.id)!!.songs)
        assertEquals("From account", store.get("remote1")!!.name)
        fun rows(sql: String) = StubServer.sql(sql, uid).toString()
        val marks = rows("SELECT song_id || ':' || kind AS m FROM branetia_marks WHERE user_id = ?")
        assertTrue(marks, "$a:favorite" in marks && "$b:skip" in marks && "$b:more" !in marks)
        // The device-only playlist must have been pushed up to the account.
        assertTrue(rows("SELECT playlist_id FROM branetia_playlists WHERE user_id = ?").contains(local.id))
    }
}
