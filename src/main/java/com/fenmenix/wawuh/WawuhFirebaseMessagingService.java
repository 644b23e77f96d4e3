/*
 * Routes Firebase data messages by their "event" field: incoming and ended calls go to
 * WawuhCallNotifications and stop there, while every other message, including one with no event,
 * goes to the Expo notification handling.
 */
package com.fenmenix.wawuh;

import com.google.firebase.messaging.RemoteMessage;

import expo.modules.notifications.service.ExpoFirebaseMessagingService;

import java.util.Map;

public class WawuhFirebaseMessagingService extends ExpoFirebaseMessagingService {
  @Override
  public void onMessageReceived(RemoteMessage message) {
    final Map<String, String> data = message.getData();
    final String event = data.get("event");

    if ("CALL_INCOMING".equals(event)) {
      WawuhCallNotifications.show(this, data);
      return;
    }

    if ("CALL_ENDED".equals(event)) {
      WawuhCallNotifications.endFromPush(this, data);
      return;
    }

    super.onMessageReceived(message);
  }
}
