/*
 * Contract for a handler that claims notification types through canHandle and then displays them.
 */
package com.zalvara.notificationdelegate

import android.content.Context

interface Delegate {

    fun canHandle(type: String): Boolean

    fun invoke(context: Context, notificationData: NotificationData)

}
