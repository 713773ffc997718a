/*
 * Holds one FirebaseAnalytics instance set by init, and logs named events through it with an
 * optional Bundle.
 */
package com.garlatro.android.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics

object FirebaseTracker {
    private var firebaseAnalytics: FirebaseAnalytics? = null

    @JvmStatic
    fun init(context: Context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    fun logEvent(eventType: String, bundle: Bundle = Bundle()) {
        Log.d("logEvent", eventType)
        // init must have run before this call, or the !! throws.
        firebaseAnalytics!!.logEvent(eventType, bundle)
    }
}
