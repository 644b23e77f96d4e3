package com.fenmenix.wawuh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;

import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.firebase.messaging.RemoteMessage;
import com.oney.WebRTCModule.videoEffects.ProcessorProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.webrtc.VideoFrame;

/**
 * Does the hosts' part for the app that Robolectric starts from the manifest and runs the script
 * named by -Dscript, one call a line, printing each result. A value "now+N" is the time N ms from
 * now.
 */
@RunWith(RobolectricTestRunner.class)
public class WawuhExample {
  private WawuhFirebaseMessagingService service;

  @Test
  public void run() throws Exception {
    // A phone has a built-in earpiece and speaker to route call audio to.
    AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
    for (String line : Files.readAllLines(new File(System.getProperty("script")).toPath())) {
      if (line.isBlank() || line.startsWith("#")) continue;
      System.out.println("> " + line);
      String[] words = line.trim().split("\\s+");
      for (int i = 1; i < words.length; i++) {
        if (words[i].contains("now+")) {
          String[] parts = words[i].split("now\\+");
          words[i] = parts[0] + (System.currentTimeMillis() + Long.parseLong(parts[1]));
        }
      }
      String[] arguments = Arrays.copyOfRange(words, 1, words.length);
      switch (words[0]) {
        case "push": push(arguments); break;
        case "notifications": notifications(); break;
        case "audio": audio(); break;
        case "tap": tap(arguments[0], arguments[1]); break;
        case "frame": frame(arguments); break;
        default: call(words[0], arguments);
      }
    }
  }

  private void call(String target, String[] arguments) throws Exception {
    String[] names = target.split("\\.");
    NativeModule module = WawuhTestSupport.module(names[0]);
    if (names[1].equals("getConstants")) {
      System.out.println(((BaseJavaModule) module).getConstants());
      return;
    }
    if (names[1].equals("invalidate")) {
      // React Native calls this when it tears the module down.
      module.invalidate();
      System.out.println("done");
      return;
    }
    for (Method method : module.getClass().getMethods()) {
      if (!method.getName().equals(names[1]) || !method.isAnnotationPresent(ReactMethod.class)) continue;
      Class<?>[] types = method.getParameterTypes();
      Object[] values = new Object[types.length];
      WawuhTestSupport.Result promise = new WawuhTestSupport.Result();
      int next = 0;
      for (int i = 0; i < types.length; i++) {
        if (types[i] == Promise.class) {
          values[i] = promise;
        } else if (types[i] == ReadableMap.class) {
          JavaOnlyMap map = new JavaOnlyMap();
          while (next < arguments.length) {
            String[] pair = arguments[next++].split("=", 2);
            map.putString(pair[0], pair[1]);
          }
          values[i] = map;
        } else {
          String word = arguments[next++];
          values[i] = word.equals("null") ? null
              : types[i] == boolean.class ? Boolean.parseBoolean(word)
              : types[i] == double.class ? Double.parseDouble(word)
              : types[i] == int.class ? Integer.parseInt(word) : word;
        }
      }
      method.invoke(module, values);
      if (!Arrays.asList(types).contains(Promise.class)) System.out.println("done");
      else if (promise.code != null) System.out.println("reject " + promise.code);
      else System.out.println("resolve " + promise.value);
      return;
    }
    throw new IllegalArgumentException("No method " + target);
  }

  private void push(String[] pairs) {
    if (service == null) service = Robolectric.setupService(WawuhFirebaseMessagingService.class);
    RemoteMessage.Builder message = new RemoteMessage.Builder("wawuh@fcm.googleapis.com");
    for (String pair : pairs) {
      String[] parts = pair.split("=", 2);
      message.addData(parts[0], parts[1]);
    }
    service.onMessageReceived(message.build());
    System.out.println("delivered");
  }

  private static void notifications() {
    NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    System.out.println(shadowOf(manager).size() + " posted");
    for (Notification notification : shadowOf(manager).getAllNotifications()) {
      System.out.println("  " + notification.extras.getString(Notification.EXTRA_TITLE) + ": "
          + notification.extras.getString(Notification.EXTRA_TEXT));
      for (PendingIntent intent : new PendingIntent[] {notification.contentIntent,
          notification.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class),
          notification.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class)}) {
        if (intent != null) System.out.println("    " + shadowOf(intent).getSavedIntent().getData());
      }
    }
  }

  /**
   * tap <callId> <accept|decline>: the tap on that button of the call's notification opens the
   * launch activity with the intent's URI, and the JavaScript side hands its values to
   * consumeAction.
   */
  private void tap(String callId, String action) throws Exception {
    NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    for (Notification notification : shadowOf(manager).getAllNotifications()) {
      PendingIntent intent = notification.extras.getParcelable(action.equals("accept")
          ? Notification.EXTRA_ANSWER_INTENT : Notification.EXTRA_DECLINE_INTENT, PendingIntent.class);
      if (intent == null) continue;
      Uri uri = shadowOf(intent).getSavedIntent().getData();
      if (!callId.equals(uri.getQueryParameter("callId"))) continue;
      System.out.println("opens " + uri);
      call("WawuhIncomingCalls.consumeAction", new String[] {uri.getQueryParameter("callId"),
          uri.getQueryParameter("action"), uri.getQueryParameter("recipientId"), uri.getQueryParameter("nonce")});
      return;
    }
    System.out.println("no notification for " + callId);
  }

  private static void audio() {
    AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    AudioDeviceInfo device = audio.getCommunicationDevice();
    System.out.println("mode=" + audio.getMode() + " speakerphone=" + audio.isSpeakerphoneOn()
        + " device=" + (device == null ? "none" : device.getType()));
  }

  /** frame <processor> <in.png> <out.png> [rotation] */
  private static void frame(String[] arguments) throws Exception {
    BufferedImage image = ImageIO.read(new File(arguments[1]));
    int width = image.getWidth() & ~1;
    int height = image.getHeight() & ~1;
    byte[] y = new byte[width * height];
    byte[] u = new byte[width * height / 4];
    byte[] v = new byte[width * height / 4];
    for (int row = 0; row < height; row++) {
      for (int column = 0; column < width; column++) {
        int rgb = image.getRGB(column, row);
        int r = rgb >> 16 & 255;
        int g = rgb >> 8 & 255;
        int b = rgb & 255;
        y[row * width + column] = (byte) ((r * 66 + g * 129 + b * 25 + 128 >> 8) + 16);
        if (row % 2 == 0 && column % 2 == 0) {
          u[row / 2 * (width / 2) + column / 2] = (byte) ((r * -38 - g * 74 + b * 112 + 128 >> 8) + 128);
          v[row / 2 * (width / 2) + column / 2] = (byte) ((r * 112 - g * 94 - b * 18 + 128 >> 8) + 128);
        }
      }
    }
    int rotation = arguments.length > 3 ? Integer.parseInt(arguments[3]) : 0;
    VideoFrame input = WawuhTestSupport.frame(y, u, v, width, height, rotation);
    VideoFrame output = WawuhTestSupport.run(ProcessorProvider.getProcessor(arguments[0]), input, 12);
    VideoFrame.I420Buffer result = (output == null ? input : output).getBuffer().toI420();
    int outWidth = result.getWidth();
    int outHeight = result.getHeight();
    BufferedImage written = new BufferedImage(outWidth, outHeight, BufferedImage.TYPE_INT_RGB);
    for (int row = 0; row < outHeight; row++) {
      for (int column = 0; column < outWidth; column++) {
        int luma = (result.getDataY().get(row * result.getStrideY() + column) & 255) - 16;
        int cb = (result.getDataU().get(row / 2 * result.getStrideU() + column / 2) & 255) - 128;
        int cr = (result.getDataV().get(row / 2 * result.getStrideV() + column / 2) & 255) - 128;
        int r = clamp((298 * luma + 409 * cr + 128) >> 8);
        int g = clamp((298 * luma - 100 * cb - 208 * cr + 128) >> 8);
        int b = clamp((298 * luma + 516 * cb + 128) >> 8);
        written.setRGB(column, row, r << 16 | g << 8 | b);
      }
    }
    ImageIO.write(written, "png", new File(arguments[2]));
    System.out.println((output == null ? "untouched " : "processed ") + outWidth + "x" + outHeight
        + " -> " + arguments[2]);
  }

  private static int clamp(int value) {
    return Math.max(0, Math.min(255, value));
  }
}
