/*
 * Robolectric tests of MainActivity after a full launch. They cover how its WebViewClient treats
 * links, page progress and errors, and how its WebChromeClient answers a file input with a camera
 * app present. They also cover how the back key walks the WebView history and asks before leaving
 * a payment or the app, and how the SMS listener passes a code to the page. The clients and bridge
 * come from the WebView shadow and are called directly, as the WebView would call them.
 */
package com.garlatro.android

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.os.StrictMode
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garlatro.android.ui.main.MainActivity
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.sangam.thakur.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainPageTest {

    private val home = "https://app.matrimony.example/"

    @Test
    fun linksAndPageState() {
        val main = AppHost.launch()
        val web = AppHost.webView(main)
        val client = shadowOf(web).webViewClient

        // A tel: link is handled outside the WebView: true is returned and an ACTION_VIEW intent
        // is started for it.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:12345"))
        val external = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals("tel:12345", external.dataString)

        // An app URL loads in the same WebView, with no activity started.
        client.shouldOverrideUrlLoading(web, home + "inbox")
        assertEquals(home + "inbox", shadowOf(web).lastLoadedUrl)
        assertNull(shadowOf(main).nextStartedActivity)

        val progress = main.findViewById<View>(R.id.actMain_progressbar)
        client.onPageStarted(web, home + "inbox", null)
        // The progress bar shows while a page loads and hides after it finishes.
        assertEquals(View.VISIBLE, progress.visibility)
        client.onPageFinished(web, home + "inbox")
        assertEquals(View.GONE, progress.visibility)

        // A load error shows a fixed toast text.
        client.onReceivedError(web, -2, "offline", home + "inbox")
        assertEquals("Failed loading app!", ShadowToast.getTextOfLatestToast())

        // As Android does for apps that target N or later, a file: URI handed to another app throws.
        val policy = StrictMode.getVmPolicy()
        // The method is hidden, so it is called by reflection; the client must return true without
        // the exposure exception escaping, and the saved policy is restored so later tests run
        // without it.
        StrictMode::class.java.getMethod("enableDeathOnFileUriExposure").invoke(null)
        assertTrue(client.shouldOverrideUrlLoading(web, "file:///sdcard/Download/terms.pdf"))
        StrictMode.setVmPolicy(policy)
    }

    /**
     * A plain single-file request for any type, whose own intent is ACTION_GET_CONTENT.
     */
    private val fileInput = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    @Test
    fun fileUploadReturnsChosenFileOrNull() {
        val main = AppHost.launch()
        val web = AppHost.webView(main)
        val chrome = shadowOf(web).webChromeClient
        // Starts non-null so the final assertNull proves the callback was called with null, not
        // left uncalled.
        var received: Array<Uri>? = emptyArray()
        val callback = ValueCallback<Array<Uri>> { received = it }

        // A camera app exists: the chooser offers capture beside any file.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs()
        // Makes ACTION_IMAGE_CAPTURE resolve, so the app offers capture as the chooser's one
        // initial intent.
        shadowOf(main.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply {
                packageName = "camera.app"; name = "camera.app.Capture" } })
        assertTrue(chrome.onShowFileChooser(web, callback, fileInput))
        val chooser = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        assertEquals(Intent.ACTION_GET_CONTENT,
            chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val initial = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, (initial.single() as Intent).action)

        val chosen = Uri.parse("content://media/external/images/7")
        // A chosen file comes back to the page as a one-element array.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(chosen))
        assertEquals(listOf(chosen), received!!.toList())

        chrome.onShowFileChooser(web, callback, fileInput)
        val again = shadowOf(main).nextStartedActivityForResult
        // A cancelled chooser still answers the callback, with null.
        shadowOf(main).receiveResult(again.intent, Activity.RESULT_CANCELED, null)
        assertNull(received)
    }

    private fun pressBack(main: MainActivity) {
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun title(dialog: AlertDialog) =
        dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    private fun click(button: Int) {
        latestDialog().getButton(button).performClick()
        // 1100 ms is past the one-second window for a repeated back press, so the next press
        // counts as a first one.
        AppHost.idle(1100)
    }

    @Test
    fun backKeyPaymentHistoryAndExit() {
        val main = AppHost.launch()
        val web = AppHost.webView(main)
        // The pages the member went through, as the WebView records them
        for (page in listOf("", "inbox", "photos", "payment", "receipt")) shadowOf(web).pushEntryToHistory(home + page)

        pressBack(main)
        assertEquals("Cancel Payment?", title(latestDialog()))
        // On the receipt page back asks first; Negative closes the dialog and stays on the page.
        click(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(latestDialog().isShowing)
        assertEquals(home + "receipt", web.url)

        pressBack(main)
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(home + "payment", web.url)

        // Back in history; a second press within a second brings the exit dialog alone.
        val before = latestDialog()
        pressBack(main)
        assertEquals(home + "photos", web.url)
        // No new dialog appeared, since leaving payment does not ask.
        assertTrue(latestDialog() === before)
        pressBack(main)
        assertEquals("Confirm exit?", title(latestDialog()))
        click(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(home + "photos", web.url)

        // With the home page behind, back asks to exit.
        pressBack(main)
        // Waits out the one-second window so the next press is not a repeat.
        AppHost.idle(1100)
        assertEquals(home + "inbox", web.url)
        pressBack(main)
        // That press came after the window, so it is the home page behind inbox that brings the
        // dialog here.
        assertEquals(home + "inbox", web.url)
        assertEquals("Confirm exit?", title(latestDialog()))
        click(AlertDialog.BUTTON_POSITIVE)
        // Positive on the exit dialog finishes the activity.
        assertTrue(main.isFinishing)
    }

    private fun smsRetrieved(status: Int, message: String? = null) {
        // Sends the broadcast the SMS Retriever would send, then idles so the receiver runs.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(status))
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message))
        AppHost.idle()
    }

    @Test
    fun smsCodeReachesPageAndTimeoutStopsListening() {
        val main = AppHost.launch()
        val web = AppHost.webView(main)
        val bridge = shadowOf(web).getJavascriptInterface("fsNativeApp") as MainActivity.JsBridge
        val app = shadowOf(RuntimeEnvironment.getApplication())

        bridge.startSmsListener()
        smsRetrieved(CommonStatusCodes.SUCCESS, "Your code is 0471")
        // The page receives the code from the message text as a string, so the leading zero of
        // 0471 is kept.
        assertEquals("javascript:onOTPRecieved('0471')", shadowOf(web).lastLoadedUrl)

        assertTrue(app.registeredReceivers.any { it.intentFilter.hasAction(SmsRetriever.SMS_RETRIEVED_ACTION) })
        smsRetrieved(CommonStatusCodes.TIMEOUT)
        // The receiver stays registered after a code arrives and is unregistered once a timeout is
        // reported.
        assertFalse(app.registeredReceivers.any { it.intentFilter.hasAction(SmsRetriever.SMS_RETRIEVED_ACTION) })
    }
}
