/*
 * Robolectric tests of the push path from a Firebase data message to the posted notification, and
 * of what its tap and buttons do. push hands a message to FcmService, then runs the service it
 * started, NotificationPushWrapper, whose work posts the notification read back from the
 * NotificationManager shadow. The last test checks how NotificationTracker splits a tid into
 * tracking fields.
 */
package com.garlatro.android

import android.app.Notification
import android.app.NotificationManager
import android.util.Base64
import com.garlatro.android.analytics.NotificationTracker
import com.garlatro.android.service.fcm.FcmService
import com.garlatro.android.service.fcm.NotificationPushWrapper
import com.garlatro.android.ui.main.MainActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val home = "https://app.matrimony.example/"
    /**
     * Ten pipe-separated segments, Base64-encoded without line breaks so the value stays on one
     * line inside the message data.
     */
    private val tid = Base64.encodeToString(
        "r1|c9|2026-12-01|1765000000|push|matrimony|android|dev-42|pixel|fcm".toByteArray(), Base64.NO_WRAP)
    /**
     * Two actions, each opening an app URL.
     */
    private val actions = """[{"label":"View","action_image":"","url":"${home}profile/5"},
        {"label":"Later","action_image":"","url":"${home}inbox"}]"""

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    // A data message, given where Firebase hands it to the app, and the service that it starts
    private fun push(actionsJson: String): List<Notification> {
        AppHost.startProviders()
        val message = RemoteMessage.Builder("sender@fcm.googleapis.com")
            .addData("title", "New match").addData("message", "Say hello")
            .addData("landing_url", home + "match/5").addData("notification_type", "match")
            .addData("notification_type_id", "5").addData("notification_tid", tid)
            .addData("actions", actionsJson).build()
        // onMessageReceived posts nothing itself; it starts a service, whose intent is run here
        // synchronously through handleIntent.
        Robolectric.buildService(FcmService::class.java).create().get().onMessageReceived(message)
        val started = shadowOf(app).nextStartedService
        Robolectric.buildIntentService(NotificationPushWrapper::class.java, started).create().handleIntent()
        return notifications()
    }

    @Test
    fun pushPostsNotificationWithActions() {
        val notification = push(actions).single()
        assertEquals("New match", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Say hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Buttons keep the order of the actions array.
        assertEquals(listOf("View", "Later"), notification.actions.map { it.title.toString() })
    }

    @Test
    fun pushWithBrokenActionsIsDropped() {
        // Actions that are not a JSON array make parsing throw, and no notification is posted.
        assertTrue(push("[{not json").isEmpty())
    }

    @Test
    fun tapOpensLandingAndButtonOpensItsUrlAndCancels() {
        val notification = push(actions).single()
        val tap = shadowOf(notification.contentIntent).savedIntent
        val controller = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        val web = AppHost.webView(AppHost.waitForPage(controller.get()))
        assertEquals(home + "match/5", shadowOf(web).lastLoadedUrl)
        // Tapping the body leaves the notification posted.
        assertEquals(1, notifications().size)

        // The button's intent reaches the running activity, which loads the button's URL and
        // clears the notification.
        controller.newIntent(shadowOf(notification.actions[0].actionIntent).savedIntent)
        assertEquals(home + "profile/5", shadowOf(web).lastLoadedUrl)
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun trackingReportsTidFieldsInOrder() {
        val fields = NotificationTracker.NotificationTrackingPayload("click", tid).toMap()
        // Segments map by position: receiver, campaign_id and batch_creation_date take the first
        // three, the fourth and fifth map to no key, and the last five fill app_type through
        // channel; hash_id is the whole tid.
        assertEquals(mapOf("event_action" to "click", "receiver" to "r1", "campaign_id" to "c9", "hash_id" to tid,
            "batch_creation_date" to "2026-12-01", "app_type" to "matrimony", "app_platform" to "android",
            "device_id" to "dev-42", "device" to "pixel", "channel" to "fcm"), fields)

        val shortTid = Base64.encodeToString("r1|c9|2026-12-01".toByteArray(), Base64.NO_WRAP)
        val partial = NotificationTracker.NotificationTrackingPayload("click", shortTid).toMap()
        assertEquals(shortTid, partial["hash_id"])
        // With only three segments, channel lies past the end and becomes an empty string.
        assertEquals("", partial["channel"])
    }
}
