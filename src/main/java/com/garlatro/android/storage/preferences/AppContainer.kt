package com.garlatro.android.storage.preferences

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's stored state, kept in its SharedPreferences so that every activity and the next start
 * see the same values.
 */
class AppContainer private constructor(private val prefs: SharedPreferences) {

    companion object {
        private const val PREFS_NAME = "app_container"

        /**
         * applicationContext keeps an activity from being held by the container. Every instance
         * reads the same preferences file.
         */
        fun from(context: Context) = AppContainer(
            context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        )
    }

    // The attribution deep link (af_dp with the other attributes as its query)
    var apsLanding: String?
        get() = prefs.getString("aps_landing", null)
        set(value) = prefs.edit().putString("aps_landing", value).apply()

    var landingHandled: Boolean
        get() = prefs.getBoolean("landing_handled", false)
        set(value) = prefs.edit().putBoolean("landing_handled", value).apply()

    // Attribution has finished, with or without conversion data
    var conversionHandled: Boolean
        get() = prefs.getBoolean("conversion_handled", false)
        set(value) = prefs.edit().putBoolean("conversion_handled", value).apply()

    var memberLogin: String?
        get() = prefs.getString("member_login", null)
        set(value) = prefs.edit().putString("member_login", value).apply()

    var gender: String?
        get() = prefs.getString("gender", null)
        set(value) = prefs.edit().putString("gender", value).apply()

    /**
     * An empty login counts as logged out, the same as none.
     */
    fun isLoggedIn() = !memberLogin.isNullOrEmpty()

    /**
     * Resolved means only that attribution finished, not that a member is known.
     */
    fun isIdentityResolved() = conversionHandled

    /**
     * The device counts as registered only when the stored id is non-empty.
     */
    fun isDeviceRegistered() = !getDeviceId().isNullOrEmpty()

    fun getDeviceId(): String? = prefs.getString("device_id", null)

    fun setDeviceId(deviceId: String?) = prefs.edit().putString("device_id", deviceId).apply()

    // The Firebase token, sent as gcmToken
    fun getToken(): String? = prefs.getString("gcm_token", null)

    /**
     * Storing null removes the key, and getToken then returns null.
     */
    fun setToken(token: String?) = prefs.edit().putString("gcm_token", token).apply()

    fun getGcmToken() = getToken()
}
