/*
 * Builds and posts one notification from parsed push data, then reports it as "received" to
 * NotificationTracker. landingIntent gives the tap and each button the same type fields and
 * landing URL; buttons also carry their action's bundle and the notification id. pendingIntent
 * wraps each intent with its own request code so they stay separate PendingIntents.
 */
package com.garlatro.android.notification.delegate

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.garlatro.android.analytics.NotificationTracker
import com.garlatro.android.push.notification.NotificationExtras
import com.garlatro.android.service.fcm.NotificationPushWrapper
import com.garlatro.android.ui.main.MainActivity
import com.sangam.thakur.R
import com.zalvara.notificationdelegate.Delegate
import com.zalvara.notificationdelegate.NotificationData
import java.util.Random

/**
 * Takes every notification type: posts the notification with one button per action, each opening
 * MainActivity on its landing URL.
 */
class DefaultNotificationDelegate : Delegate {

    override fun canHandle(type: String) = true

    override fun invoke(context: Context, notificationData: NotificationData) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A random id, so a new notification seldom replaces an earlier one; it also seeds the
        // request codes below.
        val notificationId = Random().nextInt()
        val builder = NotificationPushWrapper()
            .createNotificationBuilder(context, manager, "Harmony", "Harmony Notifications", "high")
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(notificationData.title)
            .setContentText(notificationData.message)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent(context, notificationId, landingIntent(context, notificationData)))

        notificationData.actions.forEachIndexed { index, action ->
            val intent = landingIntent(context, notificationData)
                .putExtras(action.bundle)
                .putExtra(NotificationExtras.idKey(), notificationId)
            // PendingIntent matching ignores extras, so equal request codes would merge these and
            // FLAG_UPDATE_CURRENT would overwrite their extras; with id 40 the body uses 40 and
            // two buttons use 41 and 42.
            builder.addAction(0, action.label, pendingIntent(context, notificationId + index + 1, intent))
        }
        manager.notify(notificationId, builder.build())
        NotificationTracker(context).trackNotification("received", notificationData = notificationData)
    }

    private fun landingIntent(context: Context, data: NotificationData) =
        Intent(context, MainActivity::class.java)
            .putExtra("notification_type_id", data.typeId ?: "")
            .putExtra("notification_type", data.type)
            .putExtra("notification_tid", data.tid)
            .putExtra(NotificationExtras.urlKey(), data.landingUrl)

    private fun pendingIntent(context: Context, requestCode: Int, intent: Intent) = PendingIntent.getActivity(
        context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
}
