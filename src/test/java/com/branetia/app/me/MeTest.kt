/*
 * Checks the Me tab: its version line, that each link row starts a VIEW intent for its address,
 * and that the language switch changes the tab labels and survives a restart. The restart is
 * staged by destroying the activity and the session and then calling L.init, as the application
 * does at start.
 */
package com.branetia.app.me

import android.content.Intent
import com.branetia.app.testing.closeApp
import com.branetia.app.testing.click
import com.branetia.app.testing.launchApp
import com.branetia.app.testing.session
import com.branetia.app.testing.texts
import com.branetia.app.ui.L
import com.branetia.app.ui.Nav
import com.branetia.app.ui.Tab
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Me tab: its link rows, the version line and the language switch. */
@RunWith(RobolectricTestRunner::class)
class MeTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After fun stop() = closeApp()

    @Test fun rowsOpenTheirAddresses() {
        val a = launchApp().get()
        click(a, "Me")
        assertTrue(texts(a).contains("SongShelf 1.0"))
        for ((row, url) in listOf(
            "How we rate" to "https://songshelf.example/standard",
            "About SongShelf" to "https://songshelf.example/about",
            "Terms" to "https://songshelf.example/terms",
        )) {
            click(a, row)
            // Robolectric records started activities on the application, so each tap's intent is
            // read there in the order the taps came.
            val i = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, i.action)
            assertEquals(url, i.dataString)
        }
    }

    @Test fun languageSwitchFlipsTabsAndSurvivesRestart() {
        val c = launchApp()
        click(c.get(), "Me")
        click(c.get(), "中文")
        val zhTabs = listOf("首页", "分类", "搜索", "歌单", "我的")
        assertTrue(texts(c.get()).containsAll(zhTabs))
        assertFalse(texts(c.get()).contains("Home"))
        // Tears the activity down fully so the next launch starts over and has to take the
        // language from what was stored.
        c.pause().stop().destroy()
        session.destroy()
        // A restart reads the choice back as TovApp.onCreate does.
        L.init(app)
        assertTrue(texts(launchApp().get()).containsAll(zhTabs))
    }
}
