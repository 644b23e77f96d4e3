/*
 * Stand-in for expo-notifications' ExpoFirebaseMessagingService: the real one is Kotlin and needs
 * Expo's runtime. It extends the real FirebaseMessagingService and posts each message it is handed
 * as a plain notification with the message's title and body.
 */
package expo.modules.notifications.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class ExpoFirebaseMessagingService extends FirebaseMessagingService {
  private static final String CHANNEL = "expo-notifications";

  @Override
  public void onMessageReceived(RemoteMessage message) {
    String title = message.getData().get("title");
    String body = message.getData().get("body");
    if (message.getNotification() != null) {
      title = message.getNotification().getTitle();
      body = message.getNotification().getBody();
    }
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(
        new NotificationChannel(CHANNEL, "Notifikasi", NotificationManager.IMPORTANCE_DEFAULT));
    manager.notify(
        message.hashCode(),
        new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .build());
  }
}
