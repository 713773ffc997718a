/*
 * Reports notification events. trackNotification takes a tid from the Bundle's notification_tid or
 * from NotificationData, wraps it in a NotificationTrackingPayload and sends the payload's map
 * through EventSender under the notification event meta. The payload decodes the tid from Base64,
 * splits it on "|" and picks each field by its PayloadField position; the raw tid is also sent as
 * hash_id.
 */
package com.garlatro.android.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.garlatro.android.analytics.events.EventConstants
import com.garlatro.android.analytics.events.EventSender
import com.zalvara.notificationdelegate.NotificationData

class NotificationTracker(private val mContext: Context) {

    fun trackNotification(
            eventType: String,
            bundle: Bundle? = null,
            notificationData: NotificationData? = null
    ) {
        // A non-null bundle wins even if it lacks notification_tid; in that case tid is null and
        // notificationData is ignored.
        val payload = if(bundle != null)
            NotificationTrackingPayload(eventType, bundle.getString("notification_tid"))
        else
            NotificationTrackingPayload(eventType, notificationData?.tid)

        // toMap re-parses the tid on every call, so logging and sending each decode it.
        Log.d("decode","notification map ${payload.toMap()}")

        EventSender.send(
                context = mContext,
                eventMeta = EventConstants.notification,
                fields = payload.toMap()
        )
    }

    /**
     * As a data class, its equality and copy use only event_type and tid, because the parsed
     * fields are private vars outside the constructor.
     */
    data class NotificationTrackingPayload(val event_type: String, private val tid: String?) {
        private var _receiver = ""
        private var _campaign_id = ""
        private var _batch_creation_date = ""
        private var _app_type = ""
        private var _app_platform = ""
        private var _device = ""
        private var _device_id = ""
        private var _channel = ""

        // Order of the "|"-separated fields inside the decoded tid
        enum class PayloadField {
            receiver,
            campaign_id,
            batch_creation_date,
            /**
             * timestamp and mode only reserve positions, and parseFields never copies them out.
             */
            timestamp,
            mode,
            app_type,
            app_platform,
            device_id,
            device,
            channel
        }

        fun parseFields() {
            Log.d("decode",tid?.decodeBase64().orEmpty())
            val parts = tid?.decodeBase64()?.split("|")
            // A tid with fewer fields than PayloadField leaves every parsed field empty.
            if(parts != null && parts.size >= PayloadField.values().size) {
                // For example, a decoded "r|c|b|t|m|at|ap|di|dv|ch" gives receiver "r", device_id
                // "di" and device "dv"; any parts past the tenth are ignored.
                _receiver = parts[PayloadField.receiver.ordinal]
                _campaign_id = parts[PayloadField.campaign_id.ordinal]
                _batch_creation_date = parts[PayloadField.batch_creation_date.ordinal]
                _app_type = parts[PayloadField.app_type.ordinal]
                _app_platform = parts[PayloadField.app_platform.ordinal]
                _device = parts[PayloadField.device.ordinal]
                _device_id = parts[PayloadField.device_id.ordinal]
                _channel = parts[PayloadField.channel.ordinal]
            }
        }

        /**
         * Calls parseFields first, so with a null or short tid every parsed field stays empty, and
         * hash_id is null or the raw string.
         */
        fun toMap() = run {
            parseFields()
            mapOf(
                    "event_action" to event_type,
                    "receiver" to _receiver,
                    "campaign_id" to _campaign_id,
                    "hash_id" to tid,
                    "batch_creation_date" to _batch_creation_date,
                    "app_type" to _app_type,
                    "app_platform" to _app_platform,
                    "device_id" to _device_id,
                    "device" to _device,
                    "channel" to _channel
            )
        }
    }
}
