/*
 * Drives the messaging service with data-only FCM messages and checks what Robolectric's
 * notification manager then holds. A CALL_INCOMING event addressed to the configured account posts
 * a ringing notification under tag "wawuh-call:" plus the callId and id 48100. A CALL_ENDED event
 * removes it only when its recipientId is that account. A message with only title and body comes
 * out as one ordinary notification with that title and text. The ids and the account come from
 * WawuhIncomingCallsTest, so both tests agree on the same tag and id.
 */
package com.fenmenix.wawuh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class WawuhFirebaseMessagingServiceTest {
  /**
   * Reads pairs as alternating key and value, so it needs an even count: message("title", "x")
   * adds one entry, while a single argument would index past the end of the array.
   */
  private static RemoteMessage message(String... pairs) {
    RemoteMessage.Builder builder = new RemoteMessage.Builder("wawuh@fcm.googleapis.com");
    for (int i = 0; i < pairs.length; i += 2) builder.addData(pairs[i], pairs[i + 1]);
    return builder.build();
  }

  @Test
  public void callEventsRingAndEndOtherMessagesGoToExpo() {
    WawuhFirebaseMessagingService service =
        Robolectric.setupService(WawuhFirebaseMessagingService.class);
    ShadowNotificationManager notifications =
        shadowOf(service.getSystemService(NotificationManager.class));
    // Sets the account before any message arrives, because the service only rings a call whose
    // recipientId matches the configured account.
    WawuhCallNotifications.configureAccount(service, WawuhIncomingCallsTest.ACCOUNT);
    // Sets expiresAt 30 seconds ahead, in epoch milliseconds sent as a string. That sits inside
    // the window that rings in WawuhIncomingCallsTest, where 45 seconds rings and 200 seconds does
    // not.
    String expiresAt = String.valueOf(System.currentTimeMillis() + 30_000);
    String tag = "wawuh-call:" + WawuhIncomingCallsTest.CALL;

    service.onMessageReceived(message("event", "CALL_INCOMING", "callId", WawuhIncomingCallsTest.CALL,
        "recipientId", WawuhIncomingCallsTest.ACCOUNT, "kind", "AUDIO", "expiresAt", expiresAt));
    assertNotNull(notifications.getNotification(tag, 48100));

    service.onMessageReceived(message("event", "CALL_ENDED", "callId", WawuhIncomingCallsTest.CALL,
        "recipientId", WawuhIncomingCallsTest.OTHER));
    // An end event for another recipient must leave this account's ringing call in place.
    assertNotNull(notifications.getNotification(tag, 48100));
    service.onMessageReceived(message("event", "CALL_ENDED", "callId", WawuhIncomingCallsTest.CALL,
        "recipientId", WawuhIncomingCallsTest.ACCOUNT));
    assertNull(notifications.getNotification(tag, 48100));

    service.onMessageReceived(message("title", "Pesan baru", "body", "Halo"));
    // A count of exactly one shows that the call notification is gone and that the title and body
    // message produced a single new notification.
    assertEquals(1, notifications.size());
    Notification expo = notifications.getAllNotifications().get(0);
    assertEquals("Pesan baru", expo.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Halo", expo.extras.getString(Notification.EXTRA_TEXT));
  }
}
