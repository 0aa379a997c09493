/*
 * Starts the app and MainActivity under Robolectric and checks, from StandInEngine's side, that
 * assets are copied and served, that the loading page gives way to the engine URL, and that screen
 * and hardware keys arrive as recorded POSTs. The server and the posts run off the main thread, so
 * each check polls with awaitTrue.
 */
package com.selleza.mobile

import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.webkit.WebView
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandInEngine
import stubs.StandInMidiService
import java.io.File
import java.net.URL

/** Jobs 1, 2, 3 and 5 against the engine stand-in, which the Application starts. */
@RunWith(RobolectricTestRunner::class)
class EngineTest {

    @Before fun setUp() {
        // events lives in a process-wide object, so events left from earlier tests would spoil the
        // exact comparisons below.
        StandInEngine.events.clear()
        StandInMidiService.install() // no MIDI devices
    }

    @Test
    fun startCopiesAssetsAndTheEngineServesThem() {
        val app = RuntimeEnvironment.getApplication()
        val bundled = app.assets.open("index.html").readBytes().decodeToString()
        assertEquals(bundled, File(app.filesDir, "assets/index.html").readText())
        // GET / is served from the folder last given to StandInEngine.start, so the fetch waits
        // until that folder is the app's.
        awaitTrue { StandInEngine.assetsDir == BisqueApplication.assetsDir }
        assertEquals(bundled, URL("http://localhost:8080/").readText())
    }

    @Test
    fun screenShowsLoadingPageThenTheEnginePage() {
        val webView = startMainActivity()
            .findViewById<WebView>(R.id.webview)
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("Starting engine"))
        awaitTrue { shadowOf(webView).lastLoadedUrl == "http://localhost:8080" }
    }

    @Test
    fun keysSendNoteOnAndNoteOff() {
        val activity = startMainActivity()
        val panel = activity.findViewById<LinearLayout>(R.id.keyboard_panel)
        // All times, coordinates and meta state are zero, and the event goes straight to one key
        // view.
        fun touch(key: Int, action: Int) =
            panel.getChildAt(key).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
        touch(12, MotionEvent.ACTION_DOWN)
        // Key 12 gives note 60, so notes are 48 plus the key index: key 0 is 48 and key 24 is 72.
        awaitTrue { StandInEngine.events == listOf("/midiNoteOn {\"note\":60}") }
        touch(12, MotionEvent.ACTION_UP)
        awaitTrue { StandInEngine.events.last() == "/midiNoteOff {\"note\":60}" }
        touch(0, MotionEvent.ACTION_DOWN)
        touch(0, MotionEvent.ACTION_CANCEL)
        awaitTrue { StandInEngine.events.contains("/midiNoteOff {\"note\":48}") }
        StandInEngine.events.clear()
        for (key in 0 until 25) { touch(key, MotionEvent.ACTION_DOWN); touch(key, MotionEvent.ACTION_UP) }
        // 25 keys, each giving one note-on and one note-off, make 50 events in key order.
        awaitTrue { StandInEngine.events.size == 50 }
        assertEquals((48..72).flatMap { listOf("/midiNoteOn {\"note\":$it}", "/midiNoteOff {\"note\":$it}") },
            StandInEngine.events)
    }

    @Test
    fun physicalKeysReachTheEngine() {
        val activity = startMainActivity()
        // A repeat of 3 sent as ACTION_MULTIPLE must send nothing. KEYCODE_A is 29 in Android, and
        // the body carries it as a string.
        activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A, 3))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        awaitTrue { StandInEngine.events.size == 1 }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A))
        awaitTrue { StandInEngine.events.size == 2 }
        // Leaves time for a late extra POST, so the equality below shows that none came.
        Thread.sleep(200)
        assertEquals(listOf("/physicalHidEvent {\"code\":\"29\",\"pressed\":true}",
            "/physicalHidEvent {\"code\":\"29\",\"pressed\":false}"), StandInEngine.events)
    }
}

/** Starts MainActivity as the launcher does, through to resumed. */
fun startMainActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Runs the main looper until [condition] holds, for at most ten seconds. */
fun awaitTrue(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    // The condition is checked before any work runs. Each miss fails after ten seconds, or else
    // runs queued main-thread work and sleeps 20 ms so other threads can progress.
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
