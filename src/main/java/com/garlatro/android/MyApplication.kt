/*
 * Sets up analytics when the process starts and feeds AppsFlyer install-conversion data into the
 * stored deep link. onCreate initialises FirebaseTracker, creates the legacy cookie sync manager
 * on old Android versions, and then registers a conversion listener and starts AppsFlyer tracking.
 * The listener writes into AppContainer: the af_dp value becomes apsLanding, the other attributes
 * are built into a query that is appended to it, and conversionHandled is raised once a conversion
 * or attribution result arrives.
 */
package com.garlatro.android

import android.app.Application
import android.os.Build
import android.util.Log
import android.webkit.CookieSyncManager
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.garlatro.android.analytics.FirebaseTracker
import com.garlatro.android.storage.preferences.AppContainer
import com.garlatro.android.identity.QueryBuilder
import com.sangam.thakur.R

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // Runs first so that later FirebaseTracker.logEvent calls from anywhere in the app find an
        // analytics instance.
        FirebaseTracker.init(this)


        // Below API 21 the WebView cookie store needs a CookieSyncManager instance to be created
        // before it is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this)
        }

        initAppsFlyer()
    }


    fun initAppsFlyer() {

        val conversionDataListener = object : AppsFlyerConversionListener {
            override fun onInstallConversionDataLoaded(conversionData: Map<String, String>) {
                val builder = QueryBuilder()
                // af_dp is stored during the loop and appendQuery runs only after it, so the key's
                // position in the map does not matter; is_first_launch is left out of the query.
                for (attrName in conversionData.keys) {
                    Log.d(AppsFlyerLib.LOG_TAG, "attribute: $attrName = " + conversionData[attrName])
                    if (attrName == "af_dp"){
                        AppContainer.from(applicationContext).apsLanding = conversionData[attrName]
                    }else if (attrName != "is_first_launch") {
                        builder.addParam(attrName, conversionData[attrName])
                    }

                }
                appendQuery(builder.build())
                // The flag is raised here and in both failure callbacks, whatever the outcome.
                AppContainer.from(applicationContext).conversionHandled = true
            }

            override fun onInstallConversionFailure(errorMessage: String) {
                AppContainer.from(applicationContext).conversionHandled = true
                Log.d(AppsFlyerLib.LOG_TAG, "error getting conversion data: $errorMessage")
            }

            override fun onAppOpenAttribution(map: Map<String, String>) {}

            override fun onAttributionFailure(errorMessage: String) {
                AppContainer.from(applicationContext).conversionHandled = true
                Log.d(AppsFlyerLib.LOG_TAG, "error onAttributionFailure : $errorMessage")
            }

            // Appends the conversion parameters to a stored deep link, if there is one
            private fun appendQuery(query: String) {
                val appContainer = AppContainer.from(applicationContext)
                val originalDeepLink = appContainer.apsLanding
                if (!originalDeepLink.isNullOrEmpty()) {
                    if (originalDeepLink.contains("?")) {
                        appContainer.apsLanding = "$originalDeepLink&$query"
                    } else {
                        appContainer.apsLanding = "$originalDeepLink?$query"
                    }
                }
            }
        }

        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY",
                conversionDataListener, applicationContext)
        AppsFlyerLib.getInstance().enableUninstallTracking(getString(R.string.gcm_defaultSenderId))
        AppsFlyerLib.getInstance().startTracking(this)
    }
}
