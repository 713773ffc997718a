/*
 * Hosts the app's web content in a WebView and connects it to native features. Once
 * onIdentityResolved runs, it wires the WebView with a JavaScript bridge named fsNativeApp, writes
 * device cookies and loads a start URL. That URL comes from a stored landing, a VIEW link, a
 * notification or the home page. The page calls back through the bridge for login, logout, device
 * data, event tracking and SMS code reading; codes are read by a registered receiver and pushed
 * back as a JavaScript call. Back presses share backPressCount, which handleBackPress updates
 * before onKeyDown or onBackPressed decide whether to go back, confirm a payment exit or offer to
 * exit.
 */
package com.garlatro.android.ui.main

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback

import androidx.appcompat.app.AlertDialog

import com.garlatro.android.analytics.AppsFlyerTracker
import com.garlatro.android.analytics.FirebaseTracker
import com.garlatro.android.analytics.NotificationTracker
import com.garlatro.android.data.models.DataSharingModel
import com.garlatro.android.deviceid.DeviceRegistrationActivity
import com.garlatro.android.identity.CookieBuilder
import com.garlatro.android.webview.AppLinkWebViewClient
import com.garlatro.android.webview.FileChooserChromeClient
import com.garlatro.android.webview.WebViewConfigurator
import com.garlatro.android.push.notification.NotificationExtras
import com.garlatro.android.receivers.SmsBroadcastReceiver
import com.garlatro.android.storage.preferences.AppContainer

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.auth.api.phone.SmsRetrieverClient
import com.google.android.gms.tasks.Task
import com.google.gson.Gson

import com.sangam.thakur.R

import java.util.regex.Matcher
import java.util.regex.Pattern

import kotlinx.android.synthetic.main.activity_main.*

import org.json.JSONException
import org.json.JSONObject

class MainActivity : DeviceRegistrationActivity(), AppLinkWebViewClient.PageLoadListener {

    companion object {
        private val TAG = MainActivity::class.java.simpleName
    }

    /**
     * Is created only in onIdentityResolved; onActivityResult reads it, so a result arriving
     * before that point finds it uninitialized.
     */
    private lateinit var chromeClient: FileChooserChromeClient
    private val smsRetrieverClient: SmsRetrieverClient by lazy { SmsRetriever.getClient(this) }
    /**
     * Created lazily with three callbacks: showOtp for a received message, otpTimedOut and
     * otpError; the last two unregister it again.
     */
    private val smsVerificationReceiver: SmsBroadcastReceiver by lazy {
        SmsBroadcastReceiver(
            ::showOtp, ::otpTimedOut, ::otpError
        )
    }
    /**
     * Counts back presses inside a one-second window; handleBackPress sets it and the first press
     * in a window schedules its reset to 0.
     */
    var backPressCount = 0

    /**
     * Sets the layout before calling super.onCreate, so the views already exist while the base
     * class's onCreate runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_main)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Touching the lazy receiver here creates it even if it was never registered;
        // unregisterSmsReceiver absorbs the resulting exception.
        unregisterSmsReceiver()
    }

    override fun onPageStarted() {
        actMain_progressbar.visibility = View.VISIBLE
    }

    override fun onPageFinished() {
        actMain_progressbar.visibility = View.GONE
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        chromeClient.handleActivityResult(requestCode, resultCode, intent)
    }

    /**
     * Handles only back key-down events; every back press is consumed and returns true, other keys
     * go to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    handleBackPress()
                    // A second press within a second has already shown the exit dialog inside
                    // handleBackPress, so nothing else happens.
                    if (backPressCount > 1) return true
                    // canGoBack is checked first, so isPaymentPath never reads index -1 of the
                    // history.
                    if (actMain_webView.canGoBack()&&isPaymentPath() ){
                        showPaymentCancelDialog()
                        return true
                    }
                    // If the page before this one is the home URL, back offers to exit instead of
                    // returning to home.
                    if (actMain_webView.canGoBack() && !isPreviousPageHome()) {
                        actMain_webView.goBack()
                    } else {
                        showExitDialog()
                    }
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Looks at the previous history entry, not the current one. For ".../payment/checkout" it
     * returns true; for ".../payment-request/7" it returns false.
     */
    private fun isPaymentPath(): Boolean {
        val webBackForwardList = actMain_webView.copyBackForwardList()
        val backItem = webBackForwardList.getItemAtIndex(webBackForwardList.currentIndex - 1)
        val backUrl = backItem.url
        return  (backUrl.contains("/payment", ignoreCase = true)&& !(backUrl.contains("/payment-request", ignoreCase = false)))
    }


    /**
     * Runs the same counter as onKeyDown but skips the payment and home checks.
     */
    override fun onBackPressed() {
        handleBackPress()
        if (actMain_webView.canGoBack()) {
            actMain_webView.goBack()
        } else {
            super.onBackPressed()
        }
    }


    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleLaunchIntent(intent)
    }

    /**
     * Writes the WebView cookie store to disk; CookieManager.flush needs API 21, older devices use
     * CookieSyncManager.sync.
     */
    override fun onStop() {
        super.onStop()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush()
        } else {
            CookieSyncManager.getInstance().sync()
        }
    }

    /**
     * Order matters: the bridge and client are set up before any load, and cookies are written
     * before handleLaunchIntent issues the first loadUrl.
     */
    override fun onIdentityResolved() {
        chromeClient = FileChooserChromeClient(this)
        setupWebView(chromeClient)
        syncCookies()
        handleLaunchIntent(intent)
        // Only logs; below API 23 the property is always false.
        if (isBatteryOptimizationEnabled) {
            Log.d(TAG, "Battery opt in ");

            FirebaseTracker.logEvent("POWER_OPTIMISE_MODE");
        } else {
            Log.d(TAG, "Battery opt out ");

        }
    }

    private fun isPreviousPageHome():Boolean{
        val webBackForwardList = actMain_webView.copyBackForwardList()
        val backItem = webBackForwardList.getItemAtIndex(webBackForwardList.currentIndex - 1)
        return "https://app.matrimony.example/".equals(backItem.url, ignoreCase = true)
    }

    /**
     * Chooses one URL to load. A stored landing wins only for a logged-in user and makes the
     * method return early, ignoring the intent. After that come a VIEW link, a notification, then
     * the home page.
     */
    private fun handleLaunchIntent(intent: Intent) {
        Log.d(TAG, "in landing");
        if (AppContainer.from(applicationContext).isLoggedIn()) {
            val landing = AppContainer.from(applicationContext).apsLanding;
            if (!landing.isNullOrBlank()) {
                Log.d(TAG, "Aps landing " + landing);

                actMain_webView.loadUrl(landing)
                // Sets the flag to false after loading the landing; apsLanding itself is left
                // unchanged here.
                AppContainer.from(applicationContext).landingHandled = false;
                return
            }
        }

        if (isViewIntent(intent)) {
            val url: String? = intent.data?.toString()
            Log.d(TAG, "deep landing " + url);

            // appUrlOrHome replaces empty or foreign links with the home page, so only http(s)
            // links on the matrimony.example domain load.
            actMain_webView.loadUrl(appUrlOrHome(url))
        } else if (intent.hasExtra("notification_type_id")) {
            Log.d(TAG, "notification landing " + intent.getStringExtra(NotificationExtras.urlKey()));

            val url: String? = intent.getStringExtra(NotificationExtras.urlKey())
            actMain_webView.loadUrl(appUrlOrHome(url))
            val bundle: Bundle = Bundle()
            bundle.putString("notificaton_type", intent.getStringExtra("notification_type"))
            FirebaseTracker.logEvent("notification_opened", bundle);
            cancelNotification(intent)
            NotificationTracker(applicationContext).trackNotification(
                "click",
                intent.extras
            )

        } else {
            Log.d(TAG, "default landing https://app.matrimony.example/");

            actMain_webView.loadUrl("https://app.matrimony.example/")
        }
    }

    /**
     * Below API 23 there is no battery whitelist to check, so the result is false. On API 23 and
     * above it is true when the package is not ignoring optimizations.
     */
    private val isBatteryOptimizationEnabled: Boolean
        get() {
            val powerManager =
                applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return !powerManager.isIgnoringBatteryOptimizations(applicationContext.getPackageName())
            }
            return false
        }

    private fun appUrlOrHome(url: String?) =
        if (!url.isNullOrEmpty() && isAppUrl(url)) url else "https://app.matrimony.example/"

    private fun isAppUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme ?: return false
        val host = uri.host ?: return false
        if (!scheme.equals("https", ignoreCase = true) && !scheme.equals("http", ignoreCase = true)) {
            return false
        }
        return host.equals("matrimony.example", ignoreCase = true) ||
            host.endsWith(".matrimony.example", ignoreCase = true)
    }

    /**
     * Compares the action ignoring case; a null intent or null action is not a VIEW intent.
     */
    private fun isViewIntent(intent: Intent?): Boolean {
        return intent != null && intent.action != null && intent.action!!.equals(
            Intent.ACTION_VIEW,
            ignoreCase = true
        )
    }

    /**
     * Cancels only when the flag extra is true; a missing id extra falls back to -1.
     */
    private fun cancelNotification(intent: Intent) {
        if (intent.getBooleanExtra(NotificationExtras.flagKey(), false)) {
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(intent.getIntExtra(NotificationExtras.idKey(), -1))
        }
    }


    /**
     * Its methods are exposed to page JavaScript as fsNativeApp in setupWebView. WebView calls
     * them on a thread other than the main thread.
     */
    inner class JsBridge {
        @JavascriptInterface
        @Throws(JSONException::class)
        fun onLogin(loginData: String) {
            Log.d(TAG, "on Login");

            // Parsed outside the try, so malformed JSON throws a JSONException to the caller. A
            // missing "memberlogin" or "gender" key throws inside the try and is only logged.
            val data = JSONObject(loginData)
            try {
                AppContainer.from(applicationContext)
                    .memberLogin = data.get("memberlogin").toString();
                AppContainer.from(applicationContext)
                    .gender = data.get("gender").toString();

            } catch (e: Exception) {
                Log.d(TAG, "Error " + e.toString());
            }
        }

        @JavascriptInterface
        fun logout() {
            AppContainer.from(applicationContext).memberLogin = ""
            AppContainer.from(applicationContext).gender = ""
            Log.d(TAG, "logout event called");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // removeAllCookies is asynchronous on API 21+, so the device cookies are rewritten
                // in its callback, after the clear has finished. The device cookies therefore
                // survive logout and only session cookies are dropped.
                CookieManager.getInstance().removeAllCookies(object : ValueCallback<Boolean> {
                    override fun onReceiveValue(value: Boolean?) {
                        syncCookies()
                        Log.d(TAG, "cokies " + CookieManager.getInstance().getCookie(".matrimony.example"));

                    }
                })
            } else {
                CookieManager.getInstance().removeAllCookie()
                syncCookies()
                Log.d(TAG, "cokies " + CookieManager.getInstance().getCookie(".matrimony.example"));

            }
        }

        /**
         * The annotation is placed on the getter, so JavaScript reads this as
         * fsNativeApp.getData(). It returns JSON with the same device fields that buildCookieList
         * writes as cookies.
         */
        @get:JavascriptInterface
        val data: String
            get() {
                val dataSharingModel: DataSharingModel = DataSharingModel()
                dataSharingModel.setAppVersion("2.4.3")
                dataSharingModel.setManufacturer(Build.MANUFACTURER)
                dataSharingModel.setModel(Build.MODEL)
                dataSharingModel.setOs("android")
                dataSharingModel.setDeviceId(AppContainer.from(this@MainActivity).getDeviceId())
                dataSharingModel.setGcmToken(AppContainer.from(this@MainActivity).getGcmToken())
                dataSharingModel.setOsVersion(Build.VERSION.RELEASE)
                Log.d(TAG, Gson().toJson(dataSharingModel))
                return Gson().toJson(dataSharingModel)
            }

        @JavascriptInterface
        fun startSmsListener() {
            startSmsRetriever()
        }

        @JavascriptInterface
        fun trackEvent(eventName: String, eventValues: String) {
            Log.d("aps", "evet " + eventName+" event types "+eventValues);
            try {
                AppsFlyerTracker.trackEvent(
                        eventName,
                        JSONObject(eventValues),applicationContext)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(chromeClient: FileChooserChromeClient) {
        val client = AppLinkWebViewClient(this, this)
        WebViewConfigurator(actMain_webView, client, chromeClient).addNativeBridge(JsBridge(), "fsNativeApp")
    }

    /**
     * Unregistering a receiver that is not registered throws; the catch covers repeated calls from
     * timeout, error and onDestroy.
     */
    private fun unregisterSmsReceiver() {
        try {
            applicationContext.unregisterReceiver(smsVerificationReceiver)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    private fun otpTimedOut() {
        FirebaseTracker.logEvent("SMS_AUTO_READ_TIMEOUT");
        unregisterSmsReceiver()
    }

    private fun otpError() {
        FirebaseTracker.logEvent("SMS_AUTO_READ_FAIL");
        unregisterSmsReceiver()
    }


    // Returns the last 4-digit group found in the SMS text
    private fun extractOtpCode(message: String): String {
        try {
            // The empty alternative lets the group match anywhere, so this finds any run of four
            // digits. Matches do not overlap, and the loop keeps the last one. "Code 1234, ref
            // 5678" gives "5678"; "123456" gives "1234"; text without four digits gives "".
            val r = Pattern.compile("(|^)\\d{4}")
            val m: Matcher = r.matcher(message)
            var op = ""
            while (m.find()) {
                op = m.group(0)

            }
            // Logged after the loop whether or not any digits were found.
            FirebaseTracker.logEvent("SMS_AUTO_READ_SUCCESS");
            return op
        } catch (e: Exception) {
            FirebaseTracker.logEvent("SMS_AUTO_READ_PARSE_ERROR");
            // On an exception the whole message is returned in place of a code.
            return message
        }
    }

    private fun showOtp(message: String) {
        val code = extractOtpCode(message)
        // Passes the code as a quoted string argument to the page function onOTPRecieved.
        actMain_webView.loadUrl("javascript:onOTPRecieved('$code')")
    }


    private fun startSmsRetriever() {

        // Registered on the application context with the SMS Retriever action; it stays registered
        // until a timeout, an error or onDestroy unregisters it.
        applicationContext.registerReceiver(
            smsVerificationReceiver,
            IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
        )
        // The retriever task's failure is only printed; the page gets no call in that case.
        val task: Task<Void> = smsRetrieverClient.startSmsRetriever()
        task.addOnSuccessListener { }
        task.addOnFailureListener { e -> e.printStackTrace() }
    }


    private fun buildCookieList(): ArrayList<String> {
        val cookieBuilder: CookieBuilder = CookieBuilder()
        cookieBuilder.add("appVersion", "2.4.3")
        cookieBuilder.add("manufacturer", Build.MANUFACTURER)
        cookieBuilder.add("model", Build.MODEL)
        cookieBuilder.add("os", "android")
        cookieBuilder.add("deviceId", AppContainer.from(this).getDeviceId())
        cookieBuilder.add("gcmToken", AppContainer.from(this).getGcmToken())
        cookieBuilder.add("os_version", Build.VERSION.RELEASE)
        return cookieBuilder.build()
    }

    private fun syncCookies() {
        val cookies: List<String> = buildCookieList()
        for (cookie in cookies) {
            // Every cookie is set for the ".matrimony.example" domain with a root path appended,
            // so all subdomains and paths receive it.
            CookieManager.getInstance().setCookie(".matrimony.example", "$cookie path=/")
        }
        Log.d(TAG, "cookies ->> " + CookieManager.getInstance().getCookie(".matrimony.example"));
    }

    private fun showExitDialog() {

        // Declared before the listener so the NO branch can refer to the dialog; the listener only
        // runs after create has assigned it.
        lateinit var dialog: AlertDialog
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Confirm exit?")
        builder.setMessage("Are you sure you want to exit?")

        val dialogClickListener = DialogInterface.OnClickListener { _, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> this@MainActivity.finish()
                DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
            }
        }

        builder.setPositiveButton("YES", dialogClickListener)
        builder.setNegativeButton("NO", dialogClickListener)

        dialog = builder.create()
        dialog.show()

    }
    private fun showPaymentCancelDialog() {
        FirebaseTracker.logEvent("PAYMENT_EXIT_CONFIRMATION_SHOWN");

        lateinit var dialog: AlertDialog
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Cancel Payment?")
        builder.setMessage("Are you sure you want to cancel the payment?")

        val dialogClickListener = DialogInterface.OnClickListener { _, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE ->{
                    FirebaseTracker.logEvent("PAYMENT_EXIT_CONFIRMATION_CONFIRM");

                    // Confirming goes back one history entry, onto the payment page that
                    // isPaymentPath found behind the current one.
                    actMain_webView.goBack()
                }
                DialogInterface.BUTTON_NEGATIVE ->{
                    FirebaseTracker.logEvent("PAYMENT_EXIT_CONFIRMATION_DISMISS");

                    dialog.dismiss()

                }
            }
        }

        builder.setPositiveButton("YES", dialogClickListener)
        builder.setNegativeButton("NO", dialogClickListener)

        dialog = builder.create()
        dialog.show()

    }

    /**
     * First press (count 0) posts a reset to 0 after 1000 ms, then the count becomes 1. Another
     * press before the reset shows the exit dialog and raises the count to 2. Only a press made at
     * count 0 schedules a reset.
     */
    fun handleBackPress() {
        Log.d("test", "backpress " + backPressCount);

        if (backPressCount > 0) {
            showExitDialog()

        } else {
            // Handler() binds to the calling thread's looper, here the main thread, so the reset
            // runs on the same thread that reads the counter.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    backPressCount = 0
                }

            }, 1000)
        }
        ++backPressCount
    }
}
