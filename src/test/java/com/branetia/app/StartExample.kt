package com.branetia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import com.branetia.app.testing.StubServer
import com.branetia.app.testing.idleUntil
import com.branetia.app.testing.launchApp
import com.branetia.app.testing.scrollDown
import com.branetia.app.testing.session
import com.branetia.app.testing.texts
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start (run by ./start.sh, not by the test suite): launches the app against the stubs, prints the
 *  texts on screen and writes target/screens/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h850dp-xhdpi")
class StartExample {
    @Test
    fun start() {
        println("stub server: ${StubServer.start()}")
        val a = launchApp().get()
        idleUntil(3_000) { false } // let the refresh from the site stub land
        println("---- on screen ----")
        texts(a).forEach { println(it) }
        val root = a.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/screens/start.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screenshot: ${out.absolutePath} ----")
        // The rest of the Home tab, below the fold.
        val seen = texts(a).toMutableSet()
        println("---- further down ----")
        repeat(4) { scrollDown(a, root.height.toFloat()); texts(a).filter(seen::add).forEach { println(it) } }
        session.destroy()
    }
}
