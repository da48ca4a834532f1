package com.branetia.app.catalog

import com.branetia.app.data.Catalog
import com.branetia.app.testing.StubServer
import java.io.File
import com.branetia.app.testing.idleUntil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules under the catalogue: search order, versions of one work, and what a refresh may replace. */
@RunWith(RobolectricTestRunner::class)
class CatalogRulesTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var c: Catalog

    @Before fun load() {
        StubServer.start()
        c = Catalog(ctx)
        onLooper { c.load() }
        assertEquals(12, c.songs.size)
    }

    @After fun restoreSite() {
        val app = File(StubServer.siteDir, "app")
        app.deleteRecursively()
        File("stubs/site/app").copyRecursively(app)
    }

    /** Runs [block] to its end while the main looper turns (the catalogue applies a load there). */
    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    private fun onLooper(block: suspend () -> Unit) {
        val job = GlobalScope.async(Dispatchers.Default) { block() }
        assertTrue(idleUntil { job.isCompleted })
        job.getCompletionExceptionOrNull()?.let { throw it }
    }

    private fun ids(q: String) = c.search(q).map { it.id }

    @Test fun searchPutsTitlesStartingWithTheQueryFirstAndMatchesEitherScript() {
        // 1009's title starts with "Grace"; the others hold it in the English title, the title or the artist.
        assertEquals(listOf("1009", "1001", "1002", "1010"), ids("grace"))
        assertEquals(listOf("1002", "1001"), ids("  Amazing "))
        assertEquals(listOf("1001"), ids("奇異"))
        assertEquals(listOf("1001"), ids("奇异"))
        assertEquals(listOf("1007"), ids("歡騰"))
        assertTrue(ids(" ").isEmpty())
    }

    @Test fun workKeyJoinsVersionsInOtherLanguagesOnly() {
        assertEquals("amazing grace", Catalog.workKey("Amazing Grace (hymn)"))
        assertEquals("holy holy holy lord god almighty", Catalog.workKey("Holy, Holy, Holy! Lord God Almighty"))
        assertEquals(listOf("1002"), c.related(c.byId.getValue("1001")).map { it.id })
        assertEquals(listOf("1001"), c.related(c.byId.getValue("1002")).map { it.id })
        assertTrue(c.related(c.byId.getValue("1003")).isEmpty())
    }

    @Test fun refreshKeepsTheDataWhenTheSiteIsDownOrAnswersBadlyAndSavesANewerCatalogue() {
        val site = File(StubServer.siteDir, "app")
        val saved = File(ctx.filesDir, "app/catalog.json")
        // Site down: every file 404s.
        site.renameTo(File(StubServer.siteDir, "off"))
        onLooper { c.refresh() }
        assertEquals(12, c.songs.size)
        assertFalse(saved.exists())
        // A body that is not JSON, or JSON without generated_at, is never saved.
        File(StubServer.siteDir, "off").renameTo(site)
        File(site, "catalog.json").writeText("<html>busy</html>")
        File(site, "evaluations.json").writeText("""{"evaluations": {}}""")
        onLooper { c.refresh() }
        assertEquals(12, c.songs.size)
        assertEquals(4, c.evaluations.size)
        assertFalse(saved.exists())
        // A newer catalogue is saved and applied, and the next start reads it.
        restoreSite()
        onLooper { c.refresh() }
        assertEquals("成為我異象", c.byId["1013"]?.title)
        assertTrue("1013" in c.evaluations)
        assertEquals(11, c.verses.size)
        val next = Catalog(ctx)
        onLooper { next.load() }
        assertEquals(13, next.songs.size)
    }
}
