/*
 * Receives Firebase Cloud Messaging pushes and copies each message's data payload into string
 * extras on an intent for NotificationPushWrapper. It starts that service in the foreground on
 * Android O and later, and as a plain service before that.
 */
package com.garlatro.android.service.fcm

import android.content.Intent
import android.os.Build
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FcmService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        Log.d(FcmService::class.java.simpleName, "message recieved")

        val message:Map<String,String> = remoteMessage.data


        val intent=Intent(this,NotificationPushWrapper::class.java)
        message.keys.forEach {
            intent.putExtra(it,message.get(it))
        }

        // On O and later, a service started this way must call startForeground soon after it
        // starts, and NotificationPushWrapper does so in onHandleIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }
}
