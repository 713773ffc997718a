/*
 * Runs on the IntentService worker thread and turns a push payload into a shown notification. On
 * Android O and later it first puts itself in the foreground with a placeholder notification. It
 * then parses the intent extras into NotificationData, calls make on it, and passes it to a
 * DelegateManager that holds a single DefaultNotificationDelegate. Finally it leaves the
 * foreground and removes the placeholder. Parse and delegate failures are printed and swallowed,
 * so the foreground teardown still runs.
 */
package com.garlatro.android.service.fcm

import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import androidx.core.app.NotificationCompat
import com.garlatro.android.notification.delegate.DefaultNotificationDelegate
import com.sangam.thakur.R
import com.zalvara.notificationdelegate.DelegateManager
import com.zalvara.notificationdelegate.NotificationData

import java.util.Random

class NotificationPushWrapper() : IntentService("NPushWrapper")  {

    /**
     * Copies only String values into an insertion-ordered map; keys whose value is null or not a
     * String are left out, and a null bundle gives an empty map.
     */
    private fun Bundle?.toMap(): Map<String, String> {

        val map: MutableMap<String, String> = LinkedHashMap()

        if (this != null) {
            for (key in this.keySet()) {

                val value = this.getString(key)
                if (value != null) {
                    map.put(key, value)
                }
            }
        }

        return map
    }

    override fun onHandleIntent(intent: Intent?) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {


                // The id is random and not stored, because stopForeground(true) removes the
                // placeholder without needing it.
                val mNotificationId = Random().nextInt()

                val mNotificationManager = applicationContext.getSystemService(
                    Context.NOTIFICATION_SERVICE
                ) as NotificationManager

                // This must come before the parsing and dispatch below, since a service started
                // with startForegroundService has to call startForeground within a short window; a
                // failure here is only printed.
                startForeground(
                    mNotificationId,
                    buildForegroundNotification(
                        "Notifications", mNotificationManager, applicationContext
                    )
                )

            } catch (e: Exception) {

                e.printStackTrace()
            }


        }

        Log.d(FcmService::class.java.simpleName, "building data")
        try {
            // A null intent still gives an empty map, because toMap is defined on a nullable
            // Bundle.
            val notificationData = NotificationData.parser(intent?.extras.toMap())
            val delegateManager = DelegateManager(
                listOf(DefaultNotificationDelegate())
            )


            // make runs before dispatch, and the delegate receives this same instance.
            notificationData.make();
            delegateManager.invoke(notificationData, applicationContext)
        } catch (e: Exception) {

            // Notifications that cannot be parsed or handled are dropped
            e.printStackTrace()
        }




        // Passing true also removes the placeholder notification posted by startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            try {
                stopForeground(true)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }


    /**
     * Builds the placeholder foreground notification on the Harmony channel, titled with the given
     * text and not marked ongoing.
     */
    fun buildForegroundNotification(
        title: String,
        manager: NotificationManager,
        context: Context
    ): Notification {

        val mBuilder = createNotificationBuilder(
            context,
            manager,
            "Harmony",
            "Harmony Notifications",
            "min"
        )
        mBuilder.setOngoing(false)
        mBuilder.setContentTitle(title)
        mBuilder.setSmallIcon(R.drawable.ic_stat)

        return mBuilder.build()
    }


    /**
     * An empty channel ID or name falls back to the Harmony defaults, and the channel importance
     * is set to IMPORTANCE_HIGH.
     */
    fun createNotificationBuilder(
        applicationContext: Context,
        mNotificationManager: NotificationManager,
        channelID: String,
        channelName: String,
        channelPriority: String
    ): NotificationCompat.Builder {


        var channelID = channelID
        var channelName = channelName
        val mBuilder: NotificationCompat.Builder
        if (TextUtils.isEmpty(channelID)) {
            channelID = "Harmony"
        }
        if (TextUtils.isEmpty(channelName)) {
            channelName = "Harmony Notifications"
        }

        TextUtils.isEmpty(channelPriority)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Repeated calls with the same ID reuse the existing channel rather than adding
            // another.
            mNotificationManager.createNotificationChannel(
                NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_HIGH)
            )
            mBuilder = NotificationCompat.Builder(
                applicationContext, channelID
            )
        } else {
            // Before O there are no channels, so the builder takes only the context.
            mBuilder = NotificationCompat.Builder(applicationContext)
        }
        mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_LIGHTS)

        return mBuilder
    }
}
