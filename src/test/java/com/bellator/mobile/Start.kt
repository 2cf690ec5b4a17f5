package com.bellator.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric, its host here: the backend stand-in on loopback, MainActivity
 * launched, the services it asks for started, and the screen written to target/start.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class Start {
    @Test
    fun start() {
        val activity = Harness.launch()
        Harness.startRequestedServices()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val out = File("target/start").apply { mkdirs() }
        val screen = activity.window.decorView
        val text = Harness.visibleText(screen).joinToString("\n")
        File(out, "screen.txt").writeText(text + "\n")
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen (also in target/start/screen.txt and screen.png):\n$text")
    }
}
