package com.garlatro.android.push.notification

/**
 * Names of the extras that a notification's intents carry to MainActivity.
 */
object NotificationExtras {
    /**
     * The same names must be used when the extras are read back from the intent.
     */
    fun urlKey() = "landing_url"

    fun flagKey() = "is_button"

    fun idKey() = "notification_id"
}
