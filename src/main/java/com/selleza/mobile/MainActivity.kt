/*
 * Hosts a WebView that shows a page from a local HTTP server on port 8080 and feeds it input from
 * an on-screen piano and from physical keys. At launch a built-in loading page appears while a
 * background thread polls the server. If the server answers, the page is loaded and midiHost is
 * started; otherwise an error page replaces the loading screen. Key touches and hardware key
 * events become small JSON POSTs, all queued on the shared engineSender so they reach the server
 * in the order they happened. The WebView may record audio and open a file picker, whose pending
 * callback is held in one field between the chooser request and the picker result.
 */
package com.selleza.mobile

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlin.concurrent.thread

// Built-in WebView HTML to show immediately on launch (no network required)
private const val LOADING_HTML = """
<!DOCTYPE html><html><body style="background:#1a1a1a;display:flex;align-items:center;
justify-content:center;height:100vh;margin:0;font-family:sans-serif">
<div style="text-align:center;color:#D4A574">
  <div style="font-size:32px;margin-bottom:12px">bisque</div>
  <div style="font-size:14px;opacity:0.6">Starting engine…</div>
</div></body></html>"""
/**
 * Shown only after the readiness poll has used up all of its attempts without a 2xx or 3xx answer.
 */
private const val ERROR_HTML = """
<!DOCTYPE html><html><body style="background:#1a1a1a;display:flex;align-items:center;
justify-content:center;height:100vh;margin:0;font-family:sans-serif">
<div style="text-align:center;color:#D4A574">
  <div style="font-size:18px">Engine failed to start</div>
  <div style="font-size:12px;opacity:0.6;margin-top:8px">Check logcat for details</div>
</div></body></html>"""

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * The readiness probe, the page URL and all three POST endpoints are built from this
         * value, so changing it moves all of them together.
         */
        private const val PORT = 8080
        // One daemon thread sends every POST in order, so a release never overtakes its press.
        private val engineSender = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
    }

    /**
     * These three views are assigned at the start of onCreate; reading them before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var webView:       WebView
    private lateinit var keyboardPanel: LinearLayout
    private lateinit var fab:           FloatingActionButton

    /**
     * Kept in step with keyboardPanel's visibility: the FAB click, the long-press Hide action and
     * Back each change both together.
     */
    private var keyboardVisible = false
    /**
     * Built on first access with this activity; that access is either start() after the server
     * answers or stop() in onDestroy.
     */
    private val midiHost by lazy { MidiHost(this) }
    // WebView file picker
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started.
     */
    private val filePickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val uris = result.data?.let { intent ->
            if (intent.clipData != null) {
                // Multiple files
                Array(intent.clipData!!.itemCount) { i -> intent.clipData!!.getItemAt(i).uri }
            } else {
                // A single pick arrives in intent.data; if there is neither clipData nor data,
                // uris stays null.
                intent.data?.let { arrayOf(it) }
            }
        }
        // A cancelled or empty result becomes an empty array, so the page's chooser is always
        // answered; the field is then cleared so no later result answers this callback twice.
        filePathCallback?.onReceiveValue(uris ?: arrayOf())
        filePathCallback = null
    }

    // 25-key piano — C3 (48) to C5 (72)
    private val firstNote = 48
    /**
     * Together with firstNote this gives MIDI notes 48 through 72 inclusive.
     */
    private val noteCount = 25

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView       = findViewById(R.id.webview)
        keyboardPanel = findViewById(R.id.keyboard_panel)
        fab           = findViewById(R.id.fab_keyboard)

        // ── WebView settings ─────────────────────────────────────────
        webView.webViewClient = WebViewClient()

        webView.settings.apply {
            javaScriptEnabled            = true
            domStorageEnabled            = true
            mediaPlaybackRequiresUserGesture = false
            // This lets a secure page load plain-http sub-resources, such as anything served by
            // the localhost server.
            mixedContentMode             = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        // Grant microphone access to the page; deny every other permission request
        webView.webChromeClient = object : WebChromeClient() {
            // A request that includes audio capture along with other resources gets only the audio
            // grant; a null request is neither granted nor denied.
            override fun onPermissionRequest(request: PermissionRequest?) {
                if (request?.resources?.contains(
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE) == true) {
                    request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                } else {
                    request?.deny()
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                // A chooser that is still pending is answered with an empty array before being
                // replaced, so the page is not left waiting on it.
                filePathCallback?.onReceiveValue(arrayOf())
                filePathCallback = callback
                val intent = params.createIntent()
                // Multi-select mode asks the picker for several files, which come back through
                // clipData in filePickerLauncher.
                if (params.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
                filePickerLauncher.launch(intent)
                // Returning true tells the WebView that the callback will be invoked later.
                return true
            }
        }

        // Show a loading screen immediately, then navigate when the server is ready
        webView.loadDataWithBaseURL(null, LOADING_HTML, "text/html", "utf-8", null)
        // Polling runs on its own thread, so onCreate returns while the loading page is still
        // showing.
        waitForServerAndLoad()

        // ── FAB toggles keyboard panel ────────────────────────────────
        fab.setOnClickListener {
            keyboardVisible = !keyboardVisible
            keyboardPanel.visibility = if (keyboardVisible) View.VISIBLE else View.GONE
        }

        // ── Long-press FAB to hide it for this session ────────────────
        fab.setOnLongClickListener {
            AlertDialog.Builder(this)
                .setMessage("Hide keyboard button for this session?")
                .setPositiveButton("Hide") { _, _ ->
                    keyboardVisible = false
                    keyboardPanel.visibility = View.GONE
                    fab.visibility = View.GONE
                }
                .setNegativeButton("Cancel", null)
                .show()
            // Returning true consumes the long press, so the click listener does not also toggle
            // the panel; after Hide the FAB stays gone until the activity is recreated.
            true
        }

        // ── Build 25-key virtual keyboard ─────────────────────────────
        buildKeyboard()
    }

    // ── Poll the server until it responds, then loadUrl ───────────
    private fun waitForServerAndLoad() {
        // The handler is bound to the main looper, so posted blocks run on the UI thread whichever
        // thread posts them.
        val handler = Handler(Looper.getMainLooper())
        thread(isDaemon = true) {
            var ready = false
            // Each attempt can take up to 500 ms to connect, 500 ms to read and 500 ms of sleep.
            // If connections are refused at once, 60 attempts take about 30 s; if every timeout is
            // reached, the total is closer to 90 s.
            for (attempt in 1..60) {
                try {
                    val conn = URL("http://localhost:$PORT").openConnection() as HttpURLConnection
                    conn.connectTimeout = 500
                    conn.readTimeout    = 500
                    conn.requestMethod  = "GET"
                    val code = conn.responseCode
                    conn.disconnect()
                    // Only 2xx and 3xx codes count as ready; a 4xx or 5xx answer is treated like
                    // no answer and retried. A success skips the sleep.
                    if (code in 200..399) { ready = true; break }
                } catch (_: Exception) { /* not up yet */ }
                Thread.sleep(500)
            }
            // WebView calls must run on the main thread, so the result is posted through the
            // main-looper handler. A screen destroyed meanwhile loads and starts nothing.
            handler.post {
                if (isDestroyed) return@post
                if (ready) {
                    webView.loadUrl("http://localhost:$PORT")
                    midiHost.start()
                } else {
                    webView.loadDataWithBaseURL(null, ERROR_HTML, "text/html", "utf-8", null)
                }
            }
        }
    }

    // ── Build virtual keyboard ────────────────────────────────────
    private fun buildKeyboard() {
        // Clearing the panel first means a repeated call replaces the keys instead of adding
        // duplicates.
        keyboardPanel.removeAllViews()

        for (offset in 0 until noteCount) {
            val note    = firstNote + offset
            // Pitch classes 1, 3, 6, 8 and 10 are the sharps. For example, 49 % 12 = 1, so note 49
            // becomes an unlabeled dark key.
            val isBlack = intArrayOf(1, 3, 6, 8, 10).contains(note % 12)
            val key = Button(this).apply {
                text = if (!isBlack) noteNameFor(note) else ""
                // Colours are ARGB ints; the hex literals exceed Int range as Longs, hence
                // toInt().
                setBackgroundColor(if (isBlack) 0xFF333333.toInt() else 0xFFEEEEEE.toInt())
                setTextColor(if (isBlack) 0xFFEEEEEE.toInt() else 0xFF333333.toInt())
                textSize = 10f
                setPadding(0, 0, 0, 0)
                // Every key gets an equal share of the panel width
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
                    setMargins(1, 0, 1, 0)
                }
            }
            // Each listener captures its own note. DOWN must return true to receive the later UP
            // or CANCEL, and CANCEL also sends note-off so an interrupted gesture does not leave a
            // note sounding.
            key.setOnTouchListener { _, e ->
                when (e.action) {
                    MotionEvent.ACTION_DOWN   -> { sendMidiNoteOn(note);  true }
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> { sendMidiNoteOff(note); true }
                    else -> false
                }
            }
            keyboardPanel.addView(key)
        }
    }

    private fun noteNameFor(midi: Int): String {
        val names = arrayOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
        // The octave is midi / 12 - 1. For example, 48 gives names[0] and 4 - 1 = 3, so "C3"; 60
        // gives "C4" and 72 gives "C5".
        return "${names[midi % 12]}${midi / 12 - 1}"
    }

    // ── Send MIDI note-on to bisque engine ───────────────────────
    private fun sendMidiNoteOn(note: Int) {
        // Network I/O is not allowed on the main thread, so every note message goes to engineSender.
        engineSender.execute {
            try {
                // The body is {"note":N}. Any failure is logged and dropped, with no retry.
                val conn = URL("http://localhost:$PORT/midiNoteOn").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                conn.outputStream.bufferedWriter().use { it.write("""{"note":$note}""") }
                conn.responseCode  // trigger the request
                conn.disconnect()
            } catch (e: Exception) {
                Log.w("Bisque", "noteOn($note) failed: ${e.message}")
            }
        }
    }

    /**
     * This matches sendMidiNoteOn except for the endpoint path and the log text.
     */
    private fun sendMidiNoteOff(note: Int) {
        engineSender.execute {
            try {
                val conn = URL("http://localhost:$PORT/midiNoteOff").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                conn.outputStream.bufferedWriter().use { it.write("""{"note":$note}""") }
                conn.responseCode
                conn.disconnect()
            } catch (e: Exception) {
                Log.w("Bisque", "noteOff($note) failed: ${e.message}")
            }
        }
    }

    // ── Forward physical keyboard events to the Bisque HID bridge ────────
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The numeric Android key code is sent as the code string
        val code    = event.keyCode.toString()
        // ACTION_MULTIPLE events are not forwarded. Every other action is sent, with pressed true
        // only for ACTION_DOWN.
        val pressed = event.action == KeyEvent.ACTION_DOWN
        val repeat  = event.action == KeyEvent.ACTION_MULTIPLE
        if (!repeat) sendPhysicalHidEvent(code, pressed)
        // The event still goes to super afterwards, so Back and the WebView's own key handling
        // work as usual, and the Back key itself is forwarded too.
        return super.dispatchKeyEvent(event)
    }

    private fun sendPhysicalHidEvent(code: String, pressed: Boolean) {
        engineSender.execute {
            try {
                val conn = URL("http://localhost:$PORT/physicalHidEvent").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                conn.outputStream.bufferedWriter().use {
                    // The code is digits only, so quoting it needs no escaping; for example,
                    // keyCode 29 going down sends {"code":"29","pressed":true}.
                    it.write("""{"code":"$code","pressed":$pressed}""")
                }
                conn.responseCode
                conn.disconnect()
            } catch (e: Exception) {
                Log.w("Bisque", "physicalHidEvent($code,$pressed) failed: ${e.message}")
            }
        }
    }

    override fun onDestroy() {
        // midiHost is stopped and the WebView destroyed before super.onDestroy, while the activity
        // is still fully set up.
        midiHost.stop()
        webView.destroy()
        super.onDestroy()
    }

    @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
    override fun onBackPressed() {
        // Back first hides the keyboard, then navigates WebView history before closing the app
        if (keyboardVisible) {
            keyboardVisible = false
            keyboardPanel.visibility = View.GONE
            return
        }
        // Back pages through WebView history one step per press before the default close behaviour
        // is reached.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
