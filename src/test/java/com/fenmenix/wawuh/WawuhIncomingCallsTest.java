/*
 * Exercises the WawuhIncomingCalls React Native module, found through the app's own packages,
 * against Robolectric's notification manager. setUp configures ACCOUNT before every test. The call
 * helper routes a method name to the module and requires that the promise settled, so each test
 * reads its outcome from Result.code or Result.value. The tests cover which calls ring and what
 * the call-style notification carries. They also cover how changing or clearing the account,
 * dismiss and clearAll cancel ringing calls, and that each action nonce passes once, for its own
 * action and recipient.
 */
package com.fenmenix.wawuh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.net.Uri;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class WawuhIncomingCallsTest {
  /**
   * These ids are UUID-shaped on purpose. configureAccount rejects "akun-1", and showIncoming
   * drops the callId "not-a-call", so a replacement value must keep this shape or tests stop
   * ringing.
   */
  static final String ACCOUNT = "0a1b2c3d-0000-4000-8000-00000000000a";
  static final String OTHER = "0a1b2c3d-0000-4000-8000-00000000000b";
  static final String CALL = "c0ffee00-0000-4000-8000-000000000001";
  static final String CALL_2 = "c0ffee00-0000-4000-8000-000000000002";

  private WawuhIncomingCallsModule module;
  private ShadowNotificationManager notifications;

  @Before
  public void setUp() throws Exception {
    module = WawuhTestSupport.module("WawuhIncomingCalls");
    notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    // A null code means configureAccount resolved, that is, it accepted ACCOUNT.
    assertNull(call("configureAccount", ACCOUNT).code);
  }

  private WawuhTestSupport.Result call(String method, Object... arguments) {
    WawuhTestSupport.Result promise = new WawuhTestSupport.Result();
    // Any name not listed falls through to consumeAction, whose four strings are the callId, the
    // action, the recipientId and the nonce, in that order.
    switch (method) {
      case "configureAccount": module.configureAccount((String) arguments[0], promise); break;
      case "showIncoming": module.showIncoming((JavaOnlyMap) arguments[0], promise); break;
      case "dismiss": module.dismiss((String) arguments[0], promise); break;
      case "clearAll": module.clearAll(promise); break;
      default: module.consumeAction((String) arguments[0], (String) arguments[1],
          (String) arguments[2], (String) arguments[3], promise);
    }
    // Every module method must settle its promise before returning; an asynchronous reply would
    // fail this assertion.
    assertTrue(promise.settled);
    return promise;
  }

  /**
   * expiresIn is in milliseconds from now, so -1 gives a call that has already expired. expiresAt
   * is sent as a string, as in the push payload.
   */
  static JavaOnlyMap incoming(String callId, String recipientId, String kind, long expiresIn) {
    return JavaOnlyMap.of("callId", callId, "recipientId", recipientId, "callerName", "Sari",
        "kind", kind, "expiresAt", String.valueOf(System.currentTimeMillis() + expiresIn));
  }

  private Notification posted(String callId) {
    // The tag and the id 48100 must match what the module posts, or every lookup returns null.
    return notifications.getNotification("wawuh-call:" + callId, 48100);
  }

  private static Uri uri(Notification notification, String extra) {
    // A null extra reads the tap intent. Otherwise it reads the answer or decline PendingIntent
    // kept in the extras; the typed getParcelable form needs API 33.
    PendingIntent intent = extra == null
        ? notification.contentIntent
        : notification.extras.getParcelable(extra, PendingIntent.class);
    // The shadow's saved Intent holds the Uri that MainActivity would receive when the
    // notification is pressed.
    return shadowOf(intent).getSavedIntent().getData();
  }

  @Test
  public void showIncomingPostsCallStyleNotificationOpeningTheLaunchActivity() {
    assertNull(call("showIncoming", incoming(CALL, ACCOUNT, "VIDEO", 45_000)).code);
    Notification notification = posted(CALL);
    assertNotNull(notification);
    assertEquals("Sari", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Panggilan video masuk", notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(Notification.CATEGORY_CALL, notification.category);
    assertEquals(WawuhCallNotifications.CHANNEL, notification.getChannelId());
    assertEquals(MainActivity.class.getName(),
        shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    Uri open = uri(notification, null);
    assertEquals("wawuh://call-incoming?callId=" + CALL + "&recipientId=" + ACCOUNT + "&action=open", open.toString());
    Uri accept = uri(notification, Notification.EXTRA_ANSWER_INTENT);
    Uri decline = uri(notification, Notification.EXTRA_DECLINE_INTENT);
    assertEquals("accept", accept.getQueryParameter("action"));
    assertEquals("decline", decline.getQueryParameter("action"));
    assertTrue(WawuhCallNotifications.validId(accept.getQueryParameter("nonce")));
  }

  @Test
  public void showIncomingDropsCallsThatMustNotRing() {
    // Each call below differs from a ringing one in a single field: another recipient, already
    // expired, expiring 200 seconds ahead, the kind CHAT, or a callId that is not id-shaped. None
    // of them may post.
    call("showIncoming", incoming(CALL, OTHER, "AUDIO", 45_000));
    call("showIncoming", incoming(CALL, ACCOUNT, "AUDIO", -1));
    call("showIncoming", incoming(CALL, ACCOUNT, "AUDIO", 200_000));
    call("showIncoming", incoming(CALL, ACCOUNT, "CHAT", 45_000));
    call("showIncoming", incoming("not-a-call", ACCOUNT, "AUDIO", 45_000));
    assertEquals(0, notifications.size());
  }

  @Test
  public void showIncomingRejectsUnreadableInput() {
    // A callId given as a number rather than a string must reject with this code instead of being
    // dropped silently.
    JavaOnlyMap input = JavaOnlyMap.of("callId", 42.0, "recipientId", ACCOUNT);
    assertEquals("CALL_NOTIFICATION_FAILED", call("showIncoming", input).code);
  }

  @Test
  public void configureAccountValidatesSwitchesAndClears() {
    // After the invalid id is rejected, ACCOUNT stays configured, which the next showIncoming
    // proves by ringing.
    assertEquals("CALL_ACCOUNT_INVALID", call("configureAccount", "akun-1").code);
    call("showIncoming", incoming(CALL, ACCOUNT, "AUDIO", 45_000));
    // Configuring the same account again keeps its ringing call, while switching to OTHER cancels
    // it. A null account then stops even calls addressed to OTHER from ringing.
    call("configureAccount", ACCOUNT);
    assertNotNull(posted(CALL));
    call("configureAccount", OTHER);
    assertNull(posted(CALL));
    call("configureAccount", (String) null);
    call("showIncoming", incoming(CALL_2, OTHER, "AUDIO", 45_000));
    assertNull(posted(CALL_2));
  }

  @Test
  public void dismissCancelsAndKeepsTheCallFromRingingAgain() {
    call("showIncoming", incoming(CALL, ACCOUNT, "AUDIO", 45_000));
    assertNull(call("dismiss", CALL).code);
    assertNull(posted(CALL));
    // A callId that was dismissed stays remembered, so a repeated push for it posts nothing.
    call("showIncoming", incoming(CALL, ACCOUNT, "AUDIO", 45_000));
    assertNull(posted(CALL));
  }

  @Test
  public void clearAllCancelsEveryRingingCall() {
    call("showIncoming", incoming(CALL, ACCOUNT, "AUDIO", 45_000));
    call("showIncoming", incoming(CALL_2, ACCOUNT, "VIDEO", 45_000));
    assertEquals(2, notifications.size());
    call("clearAll");
    assertEquals(0, notifications.size());
  }

  @Test
  public void consumeActionPassesOnceForTheNotificationsNonce() {
    call("showIncoming", incoming(CALL, ACCOUNT, "VIDEO", 45_000));
    Notification notification = posted(CALL);
    String accept = uri(notification, Notification.EXTRA_ANSWER_INTENT).getQueryParameter("nonce");
    String decline = uri(notification, Notification.EXTRA_DECLINE_INTENT).getQueryParameter("nonce");
    // Traced in order: the decline nonce sent for accept fails, the right nonce with the wrong
    // recipient fails, and the matching triple passes once. Replaying it then fails, and after
    // accept has been consumed the decline nonce is refused too.
    assertFalse((Boolean) call("consumeAction", CALL, "accept", ACCOUNT, decline).value);
    assertFalse((Boolean) call("consumeAction", CALL, "accept", OTHER, accept).value);
    assertTrue((Boolean) call("consumeAction", CALL, "accept", ACCOUNT, accept).value);
    assertFalse((Boolean) call("consumeAction", CALL, "accept", ACCOUNT, accept).value);
    assertFalse((Boolean) call("consumeAction", CALL, "decline", ACCOUNT, decline).value);
  }
}
