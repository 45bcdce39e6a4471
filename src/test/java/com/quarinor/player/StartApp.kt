package com.quarinor.player

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The README's start command (not part of the test command): starts the stand-in on the panel_url
 * port, launches ProfilesActivity, waits for the panel's answer, prints what the screen and any
 * dialog show and saves target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        Servers.stub(8077)
        val a = Robolectric.buildActivity(ProfilesActivity::class.java).setup().get()
        try { waitFor("the panel") { ShadowDialog.getLatestDialog() != null || a.panel != null } } catch (e: IllegalStateException) { println(e.message) }
        idle(500)
        val screen = a.window.decorView
        println("== screen: " + texts(screen).filter { it.isNotBlank() }.joinToString(" | "))
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).also { screen.draw(it) }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { d ->
            println("== dialog: " + texts(d).filter { it.isNotBlank() }.joinToString(" | "))
            canvas.translate((screen.width - d.width) / 2f, (screen.height - d.height) / 2f); d.draw(canvas)
        }
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: target/start.png")
    }
}
