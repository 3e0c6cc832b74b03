package com.melrevio.entregador.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.melrevio.entregador.MainActivity
import com.melrevio.entregador.R
import com.melrevio.entregador.util.SessionManager
import com.melrevio.entregador.worker.FcmTokenSyncWorker
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FcmService : FirebaseMessagingService() {

    /**
     * The token is always stored; it is sent only when a driver is logged in, otherwise the next
     * login sends it.
     */
    override fun onNewToken(token: String) {
        val sessionManager = SessionManager(this)
        sessionManager.setFcmToken(token)
        if (sessionManager.isLoggedIn()) FcmTokenSyncWorker.schedule(this)
    }

    /**
     * The message's own title and body win; otherwise the new-order texts are shown. Tapping opens
     * the app from its launcher screen.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        ensureNotificationChannel(this)
        val title = message.notification?.title ?: message.data["title"]
            ?: getString(R.string.new_order_notification_title)
        val body = message.notification?.body ?: message.data["body"]
            ?: getString(R.string.new_order_notification_body)
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_NEW_ORDERS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // One notification per order; messages without an order id share one slot.
        val notificationId = message.data["order_id"]?.toIntOrNull() ?: NEW_ORDER_NOTIFICATION_ID
        getSystemService(NotificationManager::class.java)?.notify(notificationId, notification)
    }

    companion object {
        const val CHANNEL_NEW_ORDERS = "new_orders"
        private const val NEW_ORDER_NOTIFICATION_ID = 1001

        fun ensureNotificationChannel(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val channel = NotificationChannel(
                CHANNEL_NEW_ORDERS,
                context.getString(R.string.new_order_received),
                NotificationManager.IMPORTANCE_HIGH
            )
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }
}
