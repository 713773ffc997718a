package com.garlatro.android

import android.webkit.CookieManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command (README), not part of the test run: runs the app from its launcher activity
 * until MainActivity shows its page, and prints the page's URL and the app's cookies.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val main = AppHost.launch()
        println("Loaded URL: " + shadowOf(AppHost.webView(main)).lastLoadedUrl)
        println("Cookies for .matrimony.example: " + CookieManager.getInstance().getCookie(".matrimony.example"))
    }
}
