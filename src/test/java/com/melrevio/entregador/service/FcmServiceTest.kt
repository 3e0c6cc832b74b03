/*
 * Tests FcmService, the push-messaging service, created through Robolectric after the stub server
 * and app providers are reset. In both token cases shown, a new token is saved to the session.
 * With a logged-in session it is also sent to the server through background work, and without one
 * no sync work is queued. Incoming data messages become notifications, using the app's default
 * texts for a new order or the message's own title and body.
 */
package com.melrevio.entregador.service

import android.app.Notification
import android.app.NotificationManager
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import com.melrevio.entregador.MainActivity
import com.melrevio.entregador.R
import com.melrevio.entregador.TestHost
import com.melrevio.entregador.util.SessionManager
import com.melrevio.entregador.worker.FcmTokenSyncWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FcmServiceTest {

    private val server = TestHost.server
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)
    private lateinit var service: FcmService

    @Before
    fun setUp() {
        server.reset()
        TestHost.startProviders()
        // The service is created after startProviders, so the work it schedules binds to this
        // test's application.
        service = Robolectric.buildService(FcmService::class.java).create().get()
    }

    /**
     * Only the data map is set; the notification content comes from its keys.
     */
    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("1234567890@fcm.googleapis.com").setData(mapOf(*data)).build()

    /**
     * single fails unless exactly one notification has been posted.
     */
    private fun shown(): Notification = shadowOf(notifications).allNotifications.single()

    @Test
    fun syncsANewTokenAndNotifiesANewOrder() {
        // The session exists before the token arrives, so the token sync is scheduled.
        SessionManager(app).apply { apiToken = server.issueToken(1); loggedIn = true }
        service.onNewToken("push-token-1")
        assertEquals("push-token-1", SessionManager(app).fcmToken)
        // Each round advances the looper 100 ms so scheduled work can run, until the server
        // records the token.
        TestHost.waitFor { TestHost.idle(100); server.pushTokens.isNotEmpty() }
        // The token is stored under driver 1, the id the API token was issued for.
        assertEquals(1, server.pushTokens.single().driverId)
        assertEquals("push-token-1", server.pushTokens.single().body["fcm_token"].asString)

        // A message carrying only order_id gets the app's default new-order title and body.
        service.onMessageReceived(message("order_id" to "201"))
        val notification = shown()
        assertEquals(app.getString(R.string.new_order_notification_title), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.new_order_notification_body), notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(app.getString(R.string.new_order_received), notifications.getNotificationChannel(notification.channelId).name)
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun keepsATokenWithoutSessionForTheNextLogin() {
        service.onNewToken("push-token-2")
        assertEquals("push-token-2", SessionManager(app).fcmToken)
        // No unique work is queued under the sync name, because there is no session.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork(FcmTokenSyncWorker.WORK_NAME).get().isEmpty())
    }

    @Test
    fun showsTheMessagesOwnTitleAndBody() {
        // Explicit title and body keys replace the defaults.
        service.onMessageReceived(message("title" to "Pedido #205 liberado", "body" to "Retire na Sabor do Recife"))
        assertEquals("Pedido #205 liberado", shown().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Retire na Sabor do Recife", shown().extras.getString(Notification.EXTRA_TEXT))
    }
}
