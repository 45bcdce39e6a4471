/*
 * Provides support for the Robolectric tests. Servers starts the Python server from
 * stubs/server.py on port 8078 and an in-process HTTP server on 8077 that forwards every request
 * to it. The helpers advance the main looper, poll until a condition holds, collect visible texts
 * and click views found by text or hint. AppTest sets up the servers and clears the app's global
 * state before each test, so tests must not rely on order.
 */
package com.quarinor.player

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Starts stubs/server.py; tests put a panel of their own on the app's panel_url port in front of it. */
object Servers {
    const val STUB = "http://localhost:8078"

    fun stub(port: Int) {
        // An existing listener is reused, so only one Python process starts per run. The shutdown
        // hook stops it when the JVM exits.
        if (listening(port)) return
        val p = ProcessBuilder("python3", "stubs/server.py", "$port").redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        // Polls up to 200 times at 50 ms, about 10 s in total, and carries on without failing if
        // the port never opens.
        repeat(200) { if (!listening(port)) Thread.sleep(50) }
    }

    /** Forwards to the stand-in; answers the licence "paid" unless the property "unpaid" is set. */
    fun start() {
        stub(8078)
        // The forwarding server is created only once per JVM.
        if (!listening(8077)) HttpServer.create(InetSocketAddress("localhost", 8077), 0).apply {
            // Each request is read from STUB with the same path and query. Unless the "unpaid"
            // property is set, every "unpaid" string token in the body becomes "paid", so
            // ProfilesActivity skips the paywall.
            createContext("/") { ex ->
                val body = URL(STUB + ex.requestURI).readText()
                    .let { if (System.getProperty("unpaid") == null) it.replace("\"unpaid\"", "\"paid\"") else it }.toByteArray()
                // The status is always 200 with the body's exact length.
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    /**
     * A port counts as listening when a TCP connect to it succeeds.
     */
    private fun listening(port: Int) = try { Socket("localhost", port).close(); true } catch (e: IOException) { false }
}

/**
 * Advances Robolectric's paused main looper so posted work and coroutine resumptions run.
 */
fun idle(ms: Long = 20) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun waitFor(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    // The loop gives up after 20 s. Each turn runs the main looper and then sleeps 5 ms, so work
    // on the IO dispatcher can finish between checks.
    while (!cond()) { check(System.currentTimeMillis() < end) { "timed out waiting for $what" }; idle(); Thread.sleep(5) }
}

/**
 * Gathers the texts depth-first, in child order.
 */
fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/**
 * Only the most recent dialog is read, and only while it is showing; otherwise the list is empty.
 */
fun dialogTexts() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { texts(it.window!!.decorView) }.orEmpty()

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before fun fresh() {
        // The property is cleared after start because the handler reads it on every request, so a
        // test sets it itself when needed.
        Servers.start(); System.clearProperty("unpaid")
        // These objects live for the whole JVM, so each test resets them to the state of a fresh
        // launch.
        Session.source = null; Session.account = null; Session.m3uCategories = emptyList(); Session.reset(); Parental.pin = null
    }


    /** The shown view whose text contains [text]. */
    fun Activity.view(text: String): View = find(window.decorView, text) ?: error("no \"$text\" in ${texts(window.decorView)}")
    fun Activity.shows(text: String) = find(window.decorView, text) != null
    private fun find(v: View, text: String): View? = when {
        // The text may match the view's text or its hint, and hidden views never match.
        v is TextView && text in "${v.text}|${v.hint}" && v.isShown -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }
    /** Clicks (or long-presses) the view that handles clicks for the text. */
    fun Activity.click(text: String, long: Boolean = false) {
        // Waits first so that text loaded asynchronously has time to appear.
        waitFor(text) { shows(text) }
        var v = view(text)
        // Climbs to the nearest ancestor with a click listener, for example from a title TextView
        // to its row.
        while (!v.hasOnClickListeners()) v = v.parent as View
        if (long) v.performLongClick() else v.performClick()
    }
    // Returns the first view of class c in depth-first order, this view included.
    fun <T : View> View.first(c: Class<T>): T? = if (c.isInstance(this)) c.cast(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).first(c) } }
    // Finds the field by its hint text.
    fun Activity.type(hint: String, value: String) = (view(hint) as TextView).setText(value)

    fun profiles(): ProfilesActivity = Robolectric.buildActivity(ProfilesActivity::class.java).setup().get()

    /** The activity that [from] started, built and shown. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): ActivityController<T> {
        var i: Intent? = null
        // Keeps the intent of the next activity that from started.
        waitFor("${cls.simpleName} to start") { shadowOf(from).nextStartedActivity?.also { i = it } != null }
        assertEquals(cls.name, i!!.component!!.className)
        // The new activity is built with that intent and taken through setup.
        return Robolectric.buildActivity(cls, i).setup()
    }

    /** Home of the panel's profile, opened from the profiles screen. */
    fun panelHome(): ActivityController<HomeActivity> {
        val p = profiles()
        // Opens the panel profile that the test server provides under this name.
        p.click("Lista do painel")
        return next(p, HomeActivity::class.java)
    }
}
