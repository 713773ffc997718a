package com.garlatro.android.analytics.events

import android.content.Context
import android.util.Log
import com.appsflyer.AppsFlyerLib

object EventSender {

    // Reports the event to AppsFlyer under eventMeta, with the fields as its values.
    fun send(context: Context, eventMeta: String, fields: Map<String, String?>) {
        // Logs the whole field map, so every value in fields reaches logcat.
        Log.d("aps", "event $eventMeta values :$fields")
        AppsFlyerLib.getInstance().trackEvent(context, eventMeta, fields)
    }
}
