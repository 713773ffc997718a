/*
 * Forwards page start and finish events to a PageLoadListener and shows a toast when loading
 * fails. Each navigation is routed through shouldOpenExternally. URLs with listed scheme prefixes,
 * or containing "whatsapp" anywhere, go to another app through ACTION_VIEW, and all other URLs are
 * loaded in the same WebView.
 */
package com.garlatro.android.webview

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.FileUriExposedException
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

class AppLinkWebViewClient(
    private val context: Context,
    private val listener: PageLoadListener
) :
    WebViewClient() {

    private val tag = AppLinkWebViewClient::class.java.simpleName

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        listener.onPageStarted()
    }

    override fun onPageFinished(view: WebView, url: String) {
        try {
            // Exceptions from the listener's finish handler are caught and printed; onPageStarted
            // has no such guard.
            listener.onPageFinished()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        Log.d(tag, "loading " + url)
        // Both branches return true, so the WebView never navigates by itself. For example,
        // "tel:123" starts a dialer activity, while an https page URL is loaded through
        // view.loadUrl.
        return if (shouldOpenExternally(url)) {
            try {
                val context: Context = view.context
                // If no app handles the intent, the exception is swallowed and the WebView stays
                // on its current page.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (ex: ActivityNotFoundException) {
            } catch (ex: FileUriExposedException) {
            }
            true
        } else {
            view.loadUrl(url)
            true
        }
    }


    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String
    ) {
        Toast.makeText(context, "Failed loading app!", Toast.LENGTH_SHORT).show()
    }

    private fun shouldOpenExternally(url: String): Boolean {
        // Matching is a case-sensitive prefix test, so "TEL:123" would not match and would load in
        // the WebView.
        val externalSchemes = arrayOf(
            "whatsapp:", "mailto:", "tel:", "sms:", "smsto:",
            "mms:", "mmsto:", "market:", "vnd:youtube", "market:",
            "upi:", "paytmmp:", // Payment options
            "fb:", "fbinternal:", "fb-messenger:", "fb-messenger-secure:",
            "fb-work:", "tg:",
            "youtube:", "twitter:", // YouTube, Twitter
            "dialtone:", "voicemail:", "geo:", "content:", "file:"
        )
        val externalDomains = arrayOf(
            "whatsapp"
        )

        for (externalScheme in externalSchemes) {
            if (url.startsWith(externalScheme)) {
                return true
            }
        }

        for (externalDomain in externalDomains) {
            // This is a substring test over the whole URL, so an https page whose path or query
            // contains "whatsapp" also opens externally.
            if (url.contains(externalDomain)) {
                return true
            }
        }
        return false
    }

    interface PageLoadListener {
        fun onPageStarted()
        fun onPageFinished()
    }
}
