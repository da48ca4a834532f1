package com.branetia.app.testing

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.branetia.app.MainActivity
import com.branetia.app.TovApp
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs the main looper (advancing the fake clock by [stepMs] a round) until [cond] holds; false on timeout. */
fun idleUntil(timeoutMs: Long = 10_000, stepMs: Long = 10, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        // As Compose's test rule does: state written off the main thread reaches its readers.
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        if (cond()) return true
        Thread.sleep(5)
    }
    return cond()
}

fun idle() { Snapshot.sendApplyNotifications(); shadowOf(Looper.getMainLooper()).idle() }

/** The playback service of the last [launchApp]; tests destroy it in @After so its player stops. */
lateinit var session: SessionFixture

/** Starts the app as Android would: the playback service bound, MainActivity created, the catalogue loaded. */
fun launchApp(): ActivityController<MainActivity> {
    unstickMainThread()
    // Nav is app-wide state that outlives a test: every start begins on Home with no pages open.
    com.branetia.app.ui.Nav.goTab(com.branetia.app.ui.Tab.Home)
    session = SessionFixture()
    val c = Robolectric.buildActivity(MainActivity::class.java).setup()
    launched += c
    assertTrue("catalogue not loaded", idleUntil(20_000) { TovApp.catalog.songs.isNotEmpty() })
    idle()
    return c
}

private val launched = mutableListOf<ActivityController<MainActivity>>()

/** Compose's main-thread dispatcher and Android's Choreographer live as long as the JVM, but Robolectric
 *  empties the main looper between tests: a dispatch or frame they had posted then is lost and their
 *  "already posted" flags stay set, so no coroutine (LaunchedEffect, rememberCoroutineScope) and no frame
 *  (the first layout, which composes the screen) of a later test would ever run. Clears them. */
private fun unstickMainThread() {
    val d = androidx.compose.ui.platform.AndroidUiDispatcher.Main[kotlin.coroutines.ContinuationInterceptor]!!
    for (f in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch"))
        d.javaClass.getDeclaredField(f).apply { isAccessible = true }.setBoolean(d, false)
    // The Choreographer's flag only when its frame (the vsync it received, or a request for one) is not queued.
    val c = Choreographer.getInstance()
    fun field(name: String) = Choreographer::class.java.getDeclaredField(name).apply { isAccessible = true }
    val h = field("mHandler").get(c) as Handler
    if (!h.hasCallbacks(field("mDisplayEventReceiver").get(c) as Runnable) && !h.hasMessages(0) && !h.hasMessages(1))
        field("mFrameScheduled").setBoolean(c, false)
}

/** Ends what [launchApp] started (every activity, then the playback service): call it in @After. */
fun closeApp() {
    launched.forEach { runCatching { it.pause().stop().destroy() } }
    launched.clear()
    if (::session.isInitialized) session.destroy()
}

/** Lays a Compose root out first (as Compose's test rule does), so lazy lists place the items just
 *  composed. A layout caught between a state change (the catalogue loads off the main thread) and its
 *  recomposition can fail: it is tried again after a frame. */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
private fun layOut(v: ViewRootForTest) {
    repeat(5) { i ->
        if (i == 0) idle() else shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        if (runCatching { v.measureAndLayoutForTest() }.isSuccess) return
    }
}

private fun roots(a: Activity): List<SemanticsNode> {
    val out = mutableListOf<SemanticsNode>()
    fun walk(v: View) {
        if (v is ViewRootForTest) { layOut(v); out += v.semanticsOwner.unmergedRootSemanticsNode }
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    // Every window, so dialogs and popups count too (the activity's own window first).
    val wmg = Class.forName("android.view.WindowManagerGlobal")
    val views = wmg.getDeclaredField("mViews").apply { isAccessible = true }.get(wmg.getMethod("getInstance").invoke(null)) as List<*>
    (listOf(a.window.decorView) + views.filterIsInstance<View>().filter { it !== a.window.decorView }).forEach(::walk)
    return out
}

private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

private fun SemanticsNode.ownTexts(): List<String> =
    (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
        (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

/** Every text, content description and field value on screen, in tree order. */
fun texts(a: Activity): List<String> { idle(); return roots(a).flatMap { it.all() }.flatMap { it.ownTexts() } }

/** The [nth] node showing [text] (negative counts from the end). */
private fun find(a: Activity, text: String, exact: Boolean, nth: Int = 0): SemanticsNode {
    var found: SemanticsNode? = null
    // A screen read between a state change and its recomposition can miss a node: read again a few frames on.
    idleUntil(2_000, 16) {
        val all = roots(a).flatMap { it.all() }.filter { n -> n.ownTexts().any { if (exact) it == text else it.contains(text) } }
        found = all.getOrNull(if (nth < 0) all.size + nth else nth)
        found != null
    }
    return found ?: throw AssertionError("no \"$text\" #$nth on screen: ${texts(a)}")
}

/** Clicks the nearest clickable node at or above the [nth] node showing [text]. */
fun click(a: Activity, text: String, exact: Boolean = true, nth: Int = 0) {
    var n: SemanticsNode? = find(a, text, exact, nth)
    while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
    (n ?: throw AssertionError("\"$text\" is not clickable")).config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

/** Scrolls the first scrollable list on screen down by [px] pixels. */
fun scrollDown(a: Activity, px: Float) {
    val n = roots(a).flatMap { it.all() }.first { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
    n.config[SemanticsActions.ScrollBy].action!!.invoke(0f, px)
    idle()
}

/** Types [value] into the text field whose label/placeholder or current value shows [label] ([nth] match). */
fun type(a: Activity, label: String, value: String, nth: Int = 0) {
    var n: SemanticsNode? = find(a, label, false, nth)
    while (n != null && n.config.getOrNull(SemanticsActions.SetText) == null) n = n.parent
    (n ?: throw AssertionError("\"$label\" is not a text field")).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    idle()
}
