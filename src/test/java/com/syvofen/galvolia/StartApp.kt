package com.syvofen.galvolia

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.syvofen.galvolia.stub.StubServer
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start command (README), not a test: Robolectric plays the device. With the stand-in
 * server up, it launches MainActivity as the launcher would, lets the app run for [seconds] of app
 * time, prints the texts on screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val seconds = System.getProperty("start.seconds", "6").toLong()

    @Test fun start() {
        val server = StubServer().start()
        try {
            // native graphics look up their JNI classes on first use; from a worker thread that lookup fails
            BitmapFactory.decodeFile(File(server.dir, "files/voice/000001/portrait.png").path)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            repeat((seconds * 20).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10) }
            fun roots(v: View): List<ViewRootForTest> = if (v is ViewRootForTest) listOf(v)
                else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } }.orEmpty()
            val view = activity.window.decorView
            println("On screen:")
            roots(view).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.forEach { println("  ${it.text}") }
            val png = File("target/start.png")
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${png.absolutePath} (${view.width}x${view.height})")
        } finally {
            server.stop()
        }
    }
}
