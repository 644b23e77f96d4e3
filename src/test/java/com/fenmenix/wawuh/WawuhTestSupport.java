/*
 * Gives the Robolectric tests what the running app would get from its hosts: native modules found
 * the way React Native finds them, a Promise that records how it settled, and WebRTC I420 camera
 * frames. packages reads the app's list from MainApplication's host. modules builds only this
 * app's modules from that list, and module picks one of them by name. face draws a synthetic frame
 * whose colours the ML Kit face detector stub in this program recognises, difference compares two
 * frames by luma, and run pushes a frame through a video processor while time passes.
 */
package com.fenmenix.wawuh;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.oney.WebRTCModule.videoEffects.VideoFrameProcessor;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

/** What the hosts do for the app: React Native's module lookup, promises and camera frames. */
public final class WawuhTestSupport {
  private WawuhTestSupport() {}

  /** The packages that the app hands to React Native, read as React Native reads them. */
  @SuppressWarnings("unchecked")
  public static List<ReactPackage> packages() throws Exception {
    ReactNativeHost host = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost();
    // getPackages is protected on ReactNativeHost, so it is reached by reflection. Invoking the
    // base-class Method still dispatches to MainApplication's override.
    Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
    getPackages.setAccessible(true);
    return (List<ReactPackage>) getPackages.invoke(host);
  }

  /** The app's own native modules; React Native's core package needs its native engine. */
  public static List<NativeModule> modules() throws Exception {
    // Every call builds a new context and asks the packages again, so module() never reuses a
    // module made for an earlier test.
    BridgeReactContext context = new BridgeReactContext(RuntimeEnvironment.getApplication());
    List<NativeModule> modules = new ArrayList<>();
    for (ReactPackage reactPackage : packages()) {
      // Matches the Java package name exactly, so packages from libraries or from subpackages of
      // com.fenmenix.wawuh are skipped.
      if (reactPackage.getClass().getPackage().getName().equals("com.fenmenix.wawuh")) {
        modules.addAll(reactPackage.createNativeModules(context));
      }
    }
    return modules;
  }

  @SuppressWarnings("unchecked")
  public static <T> T module(String name) throws Exception {
    for (NativeModule module : modules()) {
      if (module.getName().equals(name)) return (T) module;
    }
    // Throws AssertionError so that a misspelt module name fails the test at once.
    throw new AssertionError("No module " + name);
  }

  /** A promise that keeps how it settled; PromiseImpl needs React Native's native maps. */
  public static class Result implements Promise {
    public boolean settled;
    public Object value;
    public String code;

    @Override
    public void resolve(Object value) {
      settled = true;
      this.value = value;
    }

    @Override
    public void reject(String code, String message, Throwable error, WritableMap userInfo) {
      settled = true;
      // Only the code is kept and the message and error are dropped. A reject without a code
      // therefore leaves code null, exactly as resolve does, with settled true either way.
      this.code = code;
    }

    @Override
    public void reject(String code, String message) {
      // Every overload funnels into the four-argument form, so settled and code are set in one
      // place.
      reject(code, message, null, null);
    }

    @Override
    public void reject(String code, Throwable error) {
      reject(code, null, error, null);
    }

    @Override
    public void reject(String code, String message, Throwable error) {
      reject(code, message, error, null);
    }

    @Override
    public void reject(Throwable error) {
      reject(null, null, error, null);
    }

    @Override
    public void reject(Throwable error, WritableMap userInfo) {
      reject(null, null, error, userInfo);
    }

    @Override
    public void reject(String code, WritableMap userInfo) {
      reject(code, null, null, userInfo);
    }

    @Override
    public void reject(String code, Throwable error, WritableMap userInfo) {
      reject(code, null, error, userInfo);
    }

    @Override
    public void reject(String code, String message, WritableMap userInfo) {
      reject(code, message, null, userInfo);
    }

    @Override
    public void reject(String message) {
      reject(null, message, null, null);
    }
  }

  /** An I420 frame from packed planes. */
  public static VideoFrame frame(byte[] y, byte[] u, byte[] v, int width, int height, int rotation) {
    // allocate gives a Y stride of width and chroma strides of (width + 1) / 2, so tightly packed
    // planes fit. An array longer than its plane overflows the buffer.
    JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
    buffer.getDataY().put(y);
    buffer.getDataU().put(u);
    buffer.getDataV().put(v);
    // The timestamp is always 0; only the rotation comes from the caller.
    return new VideoFrame(buffer, rotation, 0L);
  }

  /**
   * A striped grey backdrop with a skin-coloured oval face of radii rx and ry at (cx, cy), with two
   * dark eyes where a face's eyes sit.
   */
  public static VideoFrame face(int width, int height, float cx, float cy, float rx, float ry) {
    byte[] y = new byte[width * height];
    // Chroma planes cover 2x2 blocks, rounded up: a 640 x 480 frame gives 307200 luma bytes and
    // 320 x 240 = 76800 bytes per chroma plane.
    byte[] u = new byte[(width + 1) / 2 * ((height + 1) / 2)];
    byte[] v = new byte[u.length];
    for (int row = 0; row < height; row++) {
      for (int column = 0; column < width; column++) {
        float dx = (column - cx) / rx;
        float dy = (row - cy) / ry;
        // Normalising by the radii turns the ellipse into the unit circle, so a pixel is skin when
        // dx² + dy² ≤ 1.
        boolean skin = dx * dx + dy * dy <= 1f;
        // Taking the absolute value mirrors one circle into two eyes, each of radius 6 (36 = 6²).
        // With cx = 320 and rx = 100 they are centred at x 286 and 354, 0.16·ry above cy.
        float eyeX = Math.abs(column - cx) - .34f * rx;
        float eyeY = row - (cy - .16f * ry);
        boolean eye = eyeX * eyeX + eyeY * eyeY <= 36f;
        // An eye overrides skin. The backdrop alternates luma 70 and 110 in stripes 8 pixels wide.
        y[row * width + column] = (byte) (eye ? 40 : skin ? 170 : column / 8 % 2 == 0 ? 70 : 110);
        // Chroma is taken at the even pixel of each 2x2 block, so only that pixel decides a
        // block's colour.
        if (row % 2 == 0 && column % 2 == 0) {
          int chroma = row / 2 * ((width + 1) / 2) + column / 2;
          // U 108 and V 152 with luma 170 fall inside the detector stub's skin window (Cb 77..127,
          // Cr 133..173, luma over 50). Eyes keep neutral 128 and luma 40, so they are not counted
          // as skin.
          u[chroma] = (byte) (skin && !eye ? 108 : 128);
          v[chroma] = (byte) (skin && !eye ? 152 : 128);
        }
      }
    }
    return frame(y, u, v, width, height, 0);
  }

  /** Mean absolute luma difference of two frames over the box [x0, x1) x [y0, y1). */
  public static double difference(VideoFrame a, VideoFrame b, int x0, int y0, int x1, int y1) {
    VideoFrame.I420Buffer first = a.getBuffer().toI420();
    VideoFrame.I420Buffer second = b.getBuffer().toI420();
    ByteBuffer firstY = first.getDataY();
    ByteBuffer secondY = second.getDataY();
    long sum = 0;
    for (int y = y0; y < y1; y++) {
      for (int x = x0; x < x1; x++) {
        // Indexes through each buffer's own stride and masks with 0xff so that bytes count as
        // 0..255 rather than as signed values.
        sum += Math.abs((firstY.get(y * first.getStrideY() + x) & 0xff)
            - (secondY.get(y * second.getStrideY() + x) & 0xff));
      }
    }
    // Worked example: a 10 x 10 box with a summed difference of 500 gives 5.0. An empty box
    // divides 0 by 0.0 and gives NaN.
    return sum / (double) ((x1 - x0) * (y1 - y0));
  }

  /**
   * Feeds the same frame to the processor as a camera would, letting time pass so that the
   * trackers answer, and returns the last result.
   */
  public static VideoFrame run(VideoFrameProcessor processor, VideoFrame frame, int frames)
      throws InterruptedException {
    // Returns null when frames is 0; otherwise it returns only the last processed frame.
    VideoFrame out = null;
    for (int i = 0; i < frames; i++) {
      out = processor.process(frame, null);
      // Advances Robolectric's main looper by 50 ms of virtual time so that posted callbacks run,
      // then sleeps 20 ms of real time for work on other threads.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(20);
    }
    return out;
  }
}
