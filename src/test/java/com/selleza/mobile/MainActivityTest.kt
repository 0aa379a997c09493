/*
 * Tests MainActivity's own behaviour under Robolectric: the button that shows the 25-key panel,
 * its long-press hide dialog, the order in which Back is spent, and how the WebChromeClient
 * handles file choosers and permission requests. Each test starts a fresh activity with
 * startMainActivity and drives it through Robolectric shadows. The shadows record the WebView's
 * goBack calls, the client set on it and the activities started for a result.
 */
package com.selleza.mobile

import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun keyboardButtonTogglesThe25KeyPanel() {
        val activity = startMainActivity()
        // The test expects the manifest to name BisqueApplication as the application class.
        assertTrue(activity.application is BisqueApplication)
        val panel = activity.findViewById<LinearLayout>(R.id.keyboard_panel)
        val fab = activity.findViewById<View>(R.id.fab_keyboard)
        // The panel starts hidden. The first click shows it and the second hides it again.
        assertEquals(View.GONE, panel.visibility)

        fab.performClick()
        assertEquals(View.VISIBLE, panel.visibility)
        val names = (0 until panel.childCount).map { (panel.getChildAt(it) as Button).text.toString() }
        assertEquals(25, names.size)
        // Only white keys are labelled, so sharps give empty text. The octave number is 3 plus the
        // index divided by 12, so index 24 gives C5.
        assertEquals(listOf("C3", "", "D3", "", "E3", "F3", "", "G3", "", "A3", "", "B3"), names.take(12))
        assertEquals("C4", names[12])
        assertEquals("C5", names[24])

        fab.performClick()
        assertEquals(View.GONE, panel.visibility)
    }

    @Test
    fun longPressAsksToHideTheKeyboardButton() {
        val activity = startMainActivity()
        val panel = activity.findViewById<View>(R.id.keyboard_panel)
        val fab = activity.findViewById<View>(R.id.fab_keyboard)
        fab.performClick()
        // The negative answer runs first, so the second round still finds the panel and the button
        // visible.
        for (button in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)) {
            // True means a long-click listener consumed the press.
            assertTrue(fab.performLongClick())
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Hide keyboard button for this session?",
                dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            dialog.getButton(button).performClick()
            // Lets work that the dialog click posts to the main thread finish before the views are
            // checked.
            shadowOf(Looper.getMainLooper()).idle()
            val shown = if (button == DialogInterface.BUTTON_NEGATIVE) View.VISIBLE else View.GONE
            assertEquals(shown, panel.visibility)
            assertEquals(shown, fab.visibility)
        }
    }

    @Test
    fun backClosesKeyboardThenGoesBackInThePageThenCloses() {
        val activity = startMainActivity()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webview))
        activity.findViewById<View>(R.id.fab_keyboard).performClick()
        // Even with history available, the first Back only closes the panel and makes no goBack
        // call.
        webView.setCanGoBack(true)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.keyboard_panel).visibility)
        assertEquals(0, webView.goBackInvocations)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)
        webView.setCanGoBack(false)
        @Suppress("DEPRECATION") activity.onBackPressed()
        // Back finishes the activity only when the panel is closed and the page has no history.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileChooserHandsPickedFilesToThePage() {
        val activity = startMainActivity()
        val webView = activity.findViewById<WebView>(R.id.webview)
        val client = shadowOf(webView).webChromeClient
        val received = mutableListOf<List<Uri>>()
        // Opens a chooser through the client in the given mode and returns the intent the activity
        // started for a result. Each callback appends what it receives to received.
        fun choose(chooserMode: Int): Intent {
            client.onShowFileChooser(webView, { received += it.toList() }, object : FileChooserParams() {
                override fun getMode() = chooserMode
                override fun getAcceptTypes() = arrayOf("*/*")
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
            })
            return shadowOf(activity).nextStartedActivityForResult.intent
        }
        fun answer(request: Intent, result: Int, data: Intent?) {
            // Delivers the result as if the picker had returned, then idles so the callback runs.
            shadowOf(activity).receiveResult(request, result, data)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val a = Uri.parse("content://files/a")
        val b = Uri.parse("content://files/b")

        val single = choose(FileChooserParams.MODE_OPEN)
        assertEquals(Intent.ACTION_GET_CONTENT, single.action)
        assertFalse(single.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE))
        answer(single, Activity.RESULT_OK, Intent().setData(a))
        val multiple = choose(FileChooserParams.MODE_OPEN_MULTIPLE)
        assertTrue(multiple.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        answer(multiple, Activity.RESULT_OK, Intent().apply {
            // Several picks come back as ClipData items, here a then b, rather than as the data
            // URI.
            clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) }
        })
        // A chooser left open and then replaced, and one cancelled with no data, are each expected
        // to report an empty list.
        choose(FileChooserParams.MODE_OPEN)
        answer(choose(FileChooserParams.MODE_OPEN), Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(a), listOf(a, b), listOf(), listOf()), received)
    }

    @Test
    fun pageGetsTheMicrophoneOnly() {
        val client = shadowOf(startMainActivity().findViewById<WebView>(R.id.webview)).webChromeClient
        // Returns what the client did during onPermissionRequest. An empty string means it neither
        // granted nor denied before returning.
        fun ask(vararg resources: String): String {
            var answer = ""
            client.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse("http://localhost:8080")
                override fun getResources() = arrayOf(*resources)
                override fun grant(granted: Array<String>) { answer = "grant " + granted.joinToString() }
                override fun deny() { answer = "deny" }
            })
            return answer
        }
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE
        // A request for audio with video is granted audio alone, and a request for video alone is
        // denied outright.
        assertEquals("grant $audio", ask(audio, PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        assertEquals("deny", ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
    }
}
