/*
 * Holds one shared string constant whose value matches its name.
 */
package com.garlatro.android.analytics.events

object EventConstants {
    const val notification = "notification"
}
