// Stand-in for expo-notifications' ExpoFirebaseMessagingService (host program, see README): shows a
// push as a plain notification with the title and message of its data.
package expo.modules.notifications.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

open class ExpoFirebaseMessagingService : FirebaseMessagingService() {
  /**
   * Expo's also hands the message to JavaScript listeners, but this stub only posts it.
   */
  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    val data = remoteMessage.data
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(
        NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT))
    val notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle(data["title"])
            .setContentText(data["message"])
            .build()
    manager.notify(remoteMessage.messageId, 0, notification)
  }

  companion object {
    private const val CHANNEL_ID = "expo_notifications_fallback_notification_channel"
  }
}
