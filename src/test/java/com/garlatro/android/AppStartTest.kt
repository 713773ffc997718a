/*
 * Robolectric tests of what the app does at start: the launcher path registering a device and
 * opening the home page with its cookies and bridge data, attribution results stored in
 * AppContainer, which incoming links MainActivity loads, and login and logout through the page's
 * JavaScript bridge. Each test drives the app through AppHost and reads results back from the
 * WebView shadow, CookieManager and AppContainer.
 */
package com.garlatro.android

import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.garlatro.android.storage.preferences.AppContainer
import com.garlatro.android.ui.main.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /**
     * Read through a getter so each use takes the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The object the app registered on the WebView as fsNativeApp.
     */
    private fun bridge(main: MainActivity) =
        shadowOf(AppHost.webView(main)).getJavascriptInterface("fsNativeApp") as MainActivity.JsBridge

    // The listener MyApplication registered with AppsFlyer, where AppsFlyer keeps it
    private fun conversionListener() = AppsFlyerLib::class.java.declaredFields
        .single { it.type == AppsFlyerConversionListener::class.java }
        .apply { isAccessible = true }
        .get(null) as AppsFlyerConversionListener

    @Test
    fun launcherRegistersDeviceAndOpensHomePageWithCookies() {
        val main = AppHost.launch()

        assertEquals("https://app.matrimony.example/", shadowOf(AppHost.webView(main)).lastLoadedUrl)
        val deviceId = AppContainer.from(app).getDeviceId()!!
        assertTrue(deviceId.isNotEmpty())
        val cookies = CookieManager.getInstance().getCookie(".matrimony.example")
        // The cookie string is the assertion message, so a failure shows it.
        assertTrue(cookies, cookies.contains("appVersion=2.4.3") && cookies.contains("os=android"))
        assertTrue(cookies, cookies.contains("deviceId=$deviceId"))

        // The bridge's data is JSON whose values must match the cookies checked above.
        val data = JSONObject(bridge(main).data)
        assertEquals("2.4.3", data.getString("appVersion"))
        assertEquals("android", data.getString("os"))
        assertEquals(deviceId, data.getString("deviceId"))
    }

    @Test
    fun attributionDeepLinkLandsLoggedInMember() {
        AppHost.startProviders()
        conversionListener().onInstallConversionDataLoaded(
            mapOf("af_dp" to "https://app.matrimony.example/offer", "media_source" to "ads",
                "campaign" to "spring sale", "is_first_launch" to "true")
        )
        val container = AppContainer.from(app)
        val deepLink = container.apsLanding!!
        assertTrue(deepLink, deepLink.startsWith("https://app.matrimony.example/offer?"))
        // af_dp becomes the base and the other attributes its query, with is_first_launch left out
        // and the space encoded as "+"; comparing as a set leaves the order of the query pairs
        // open.
        assertEquals(setOf("media_source=ads", "campaign=spring+sale"), deepLink.substringAfter("?").split("&").toSet())
        assertTrue(container.isIdentityResolved())

        // Not logged in: the deep link waits; after the bridge's login the next start lands on it.
        val first = AppHost.startMain(Intent(app, MainActivity::class.java))
        assertEquals("https://app.matrimony.example/", shadowOf(AppHost.webView(first)).lastLoadedUrl)
        bridge(first).onLogin("""{"memberlogin":"m1","gender":"F"}""")
        val next = AppHost.startMain(Intent(app, MainActivity::class.java))
        // The second start finds the member logged in and loads the stored link exactly.
        assertEquals(deepLink, shadowOf(AppHost.webView(next)).lastLoadedUrl)
    }

    @Test
    fun attributionFailureStillMarksItFinished() {
        AppHost.startProviders()
        conversionListener().onAttributionFailure("no network")
        assertTrue(AppContainer.from(app).isIdentityResolved())
        // Failure marks attribution finished without storing any deep link.
        assertEquals(null, AppContainer.from(app).apsLanding)
    }

    @Test
    fun linksFromOtherAppsLoadAppUrlsOnly() {
        AppHost.startProviders()
        val load = { intent: Intent ->
            shadowOf(AppHost.webView(AppHost.startMain(intent.setClass(app, MainActivity::class.java)))).lastLoadedUrl
        }
        val view = { url: String -> load(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        assertEquals("https://app.matrimony.example/profile/7", view("https://app.matrimony.example/profile/7"))
        // A URL on another host whose path merely contains the app's domain still opens the home
        // page.
        assertEquals("https://app.matrimony.example/", view("https://evil.example/matrimony.example"))
        // An intent shaped like a notification tap, from outside the app
        assertEquals("https://app.matrimony.example/", load(Intent()
            .putExtra("notification_type_id", "5").putExtra("landing_url", "https://www.example.com/")))
    }

    @Test
    fun loginAndLogout() {
        val main = AppHost.launch()
        val container = AppContainer.from(app)
        bridge(main).onLogin("""{"memberlogin":"m1","gender":"F"}""")
        assertEquals("m1", container.memberLogin)
        assertEquals("F", container.gender)
        assertTrue(container.isLoggedIn())

        CookieManager.getInstance().setCookie(".matrimony.example", "session=abc; path=/")
        bridge(main).logout()
        // Runs the looper so work that logout posted completes before the checks.
        AppHost.idle()
        assertFalse(container.isLoggedIn())
        // Logout leaves gender as an empty string, not null.
        assertEquals("", container.gender)
        val cookies = CookieManager.getInstance().getCookie(".matrimony.example")
        assertFalse(cookies, cookies.contains("session=abc"))
        // The session cookie is gone while the app's own cookies are still present.
        assertTrue(cookies, cookies.contains("appVersion=2.4.3"))
    }
}
