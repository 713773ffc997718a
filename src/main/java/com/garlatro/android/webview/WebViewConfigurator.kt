/*
 * Configures a WebView once, in the constructor. It turns on cookies (third-party ones from API
 * 21), appends tokens to the user agent, enables DOM storage and JavaScript, and sets overview
 * mode with file access off. It also installs the given WebViewClient and WebChromeClient.
 * Rendering layer and mixed-content settings depend on API level. addNativeBridge then exposes a
 * MainActivity.JsBridge object to page scripts under a chosen name.
 */
package com.garlatro.android.webview

import android.os.Build
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import com.garlatro.android.ui.main.MainActivity

class WebViewConfigurator(
    private val webView: WebView,
    private val webClient: AppLinkWebViewClient,
    private val chromeClient: FileChooserChromeClient
) {
    init {
        webView.apply {
            CookieManager.getInstance().setAcceptCookie(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            }
            settings.apply {
                // This appends to the current string, so configuring the same WebView twice would
                // append the tokens twice.
                userAgentString =
                    userAgentString + " SGAndroid/2.4.3" + " com.example.community"
                domStorageEnabled = true
                javaScriptEnabled = true
                loadWithOverviewMode = true
                setAllowFileAccess(false)
            }
            scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY
            isScrollbarFadingEnabled = false


            // Configure related browser settings
            webView.settings.pluginState = WebSettings.PluginState.ON

            setWebViewClient(webClient)
            setWebChromeClient(chromeClient)
            // API 19 and above use a hardware layer; older versions use a software layer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                settings
                    .mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                setLayerType(WebView.LAYER_TYPE_HARDWARE, null)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setLayerType(WebView.LAYER_TYPE_HARDWARE, null)
            } else {
                setLayerType(WebView.LAYER_TYPE_SOFTWARE, null)
            }

        }
    }

    fun addNativeBridge(bridge: MainActivity.JsBridge, interfaceName: String) {
        // Interfaces added here become visible to JavaScript only on the next page load, so call
        // this before loading the page that needs the bridge.
        webView.addJavascriptInterface(bridge, interfaceName)
    }


}
