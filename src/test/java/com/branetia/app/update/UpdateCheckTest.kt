/*
 * Each test writes version.json, and an aapt-built apk if wanted, into the stub's updates
 * directory, launches the app, then watches ShadowAlertDialog and the started-activity queue.
 * setUp and tearDown stop state leaking between tests: the version file is restored, the apk
 * deleted, UpdateChecker's lastCheck zeroed and FileProvider's static cache emptied.
 * StubServer.start must run first, because updatesDir points at the server's temp copy only after
 * the server has set its properties.
 */
package com.branetia.app.update

import android.app.AlertDialog
import android.content.Intent
import androidx.core.content.FileProvider
import com.branetia.app.UpdateChecker
import com.branetia.app.testing.closeApp
import com.branetia.app.testing.StubServer
import com.branetia.app.testing.idle
import com.branetia.app.testing.idleUntil
import com.branetia.app.testing.launchApp
import com.branetia.app.ui.Nav
import com.branetia.app.ui.Tab
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The update check at start against the update stub: dialog, download, install, Later, archive check. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val dir get() = StubServer.updatesDir
    /**
     * The stub's version file before this test, written back in tearDown so one test's feed never
     * reaches the next.
     */
    private lateinit var original: String

    @Before fun setUp() {
        StubServer.start()
        original = File(dir, "version.json").readText()
        allowCheck()
        clearFileProviderCache()
    }

    @After fun tearDown() {
        closeApp()
        File(dir, "version.json").writeText(original)
        // A later test that feeds null must find no archive on the stub.
        File(dir, "branetia.apk").delete()
        clearFileProviderCache()
    }

    @Test fun newerVersionAtStartDownloadsAndInstalls() {
        val apk = buildApk("com.branetia.app", 2)
        feed(2, apk)
        val a = launchApp().get()
        val d = dialog("New version v2.0")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The install intent arrives after an asynchronous download, hence the wait rather than a
        // single idle.
        assertTrue("no install intent", idleUntil { shadowOf(app).peekNextStartedActivity() != null })
        val i = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        assertEquals("${a.packageName}.fileprovider", i.data!!.authority)
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The file name carries the fed code (2 gives branetia-2.apk), and its bytes must equal
        // the fed apk.
        val got = File(a.cacheDir, "apk/branetia-2.apk")
        assertTrue(i.data!!.path!!.endsWith("apk/branetia-2.apk"))
        assertArrayEquals(apk.readBytes(), got.readBytes())
    }

    @Test fun laterSkipsThatVersionOnly() {
        feed(2, buildApk("com.branetia.app", 2))
        val a = launchApp().get()
        dialog("New version v2.0").getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle() // the button's listener runs from the main looper
        ShadowAlertDialog.reset()
        UpdateChecker.check(a)
        // The condition never holds, so this just runs the looper for the full 1500 ms, time
        // enough for a dialog to appear.
        idleUntil(1500) { false }
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        // A still newer version is offered again.
        feed(3, buildApk("com.branetia.app", 3))
        UpdateChecker.check(a)
        dialog("New version v3.0")
    }

    @Test fun sameVersionShowsNothingAndDropsStaleApk() {
        feed(1, null)
        // A leftover download of the current version; with feed(1) nothing newer exists, and the
        // whole apk directory must go.
        val stale = File(app.cacheDir, "apk/branetia-1.apk").apply { parentFile!!.mkdirs(); writeText("old") }
        launchApp()
        assertTrue(idleUntil { !stale.parentFile!!.exists() })
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun badArchivesAreRefused() {
        val bad = listOf(
            buildApk("com.example.other", 2), // another package
            buildApk("com.branetia.app", 1), // older than the feed says
            File.createTempFile("junk", ".apk").apply { writeText("not an apk") },
        )
        feed(2, bad[0])
        val a = launchApp().get()
        for ((n, apk) in bad.withIndex()) {
            // The app is already running, so each later archive is fed and the check rerun
            // directly; the reset stops dialog() from matching the previous dialog.
            if (n > 0) { feed(2, apk); ShadowAlertDialog.reset(); UpdateChecker.check(a) }
            dialog("New version v2.0").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            dialog("Download failed")
            assertFalse("no install for bad archive $n", shadowOf(app).peekNextStartedActivity()?.type == "application/vnd.android.package-archive")
            // The name follows the fed code 2, not the archive's own version, so a refused
            // download must leave no file under it.
            assertFalse(File(a.cacheDir, "apk/branetia-2.apk").exists())
        }
    }

    /** Waits for the latest dialog to show [title]. */
    private fun dialog(title: String): AlertDialog {
        assertTrue("no dialog \"$title\"", idleUntil {
            ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).title.toString() == title } == true
        })
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** Puts [apk] (if any) on the update stub and a version file announcing [code] for it. */
    private fun feed(code: Int, apk: File?) {
        // The apk URL points back at the stub through the address StubServer stored in
        // branetia.server.
        val url = System.getProperty("branetia.server") + "/updates/branetia.apk"
        apk?.copyTo(File(dir, "branetia.apk"), overwrite = true)
        File(dir, "version.json").writeText(
            """{"versionCode": $code, "version": "$code.0", "notes": "", "apkUrl": "$url", "downloadUrl": ""}"""
        )
    }

    /** A resource-only apk built with Debian's aapt. */
    private fun buildApk(pkg: String, code: Int): File {
        // createTempFile reserves a unique name; deleting it and creating a directory there gives
        // a fresh build folder.
        val d = File.createTempFile("apk", "").apply { delete(); mkdirs() }
        val manifest = File(d, "AndroidManifest.xml")
        manifest.writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg"
            android:versionCode="$code" android:versionName="$code.0"><application android:label="u" /></manifest>"""
        )
        val apk = File(d, "u.apk")
        val p = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path,
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path).redirectErrorStream(true).start()
        // The output is read before waitFor, so a full pipe cannot stall aapt; a nonzero exit
        // fails with that text.
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "aapt failed: $out" }
        return apk
    }

    /** The check runs at most every 6 h per process; each test starts as a fresh process would. */
    private fun allowCheck() {
        // A static field, hence setLong(null, ...); zero lets a check run now.
        UpdateChecker::class.java.getDeclaredField("lastCheck").apply { isAccessible = true }.setLong(null, 0L)
    }

    /** FileProvider keeps its roots (the previous test's cache dir) in a static map. */
    private fun clearFileProviderCache() {
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>
        // Cleared under its own lock, so the next URI lookup builds its roots from this test's
        // cache dir.
        synchronized(cache) { cache.clear() }
    }
}
