/*
 * Applies face retouch, a big-eye warp, background replacement and stickers to WebRTC video
 * frames. It copies each frame into packed I420 byte arrays, edits them in place, and writes the
 * result to a new buffer. process picks the effect set, downscales large frames, tracks the face,
 * then runs each stage only when its inputs are present. The plane arrays, the tracker and
 * segmenter sessions, and the background and sticker state persist across calls without
 * synchronization. Returning null keeps the original frame, which is also what happens after a
 * runtime error.
 */
package com.fenmenix.wawuh;

import android.os.SystemClock;
import android.util.Log;

import com.oney.WebRTCModule.videoEffects.VideoFrameProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.webrtc.JavaI420Buffer;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;

public final class WawuhBeautyProcessor implements VideoFrameProcessor {

  /**
   * When this is null, process reads WawuhEffects.current() on every frame; the constructor sets
   * it to null only when given a null style.
   */
  private final WawuhEffects fixed; // null = baca live dari galeri
  private final WawuhSegmenter.Session personSession = new WawuhSegmenter.Session();
  private final WawuhFaceTracker.Session faceSession;
  private final WawuhFx.Backgrounds backgrounds = new WawuhFx.Backgrounds();
  private final WawuhStickers stickers = new WawuhStickers();
  /**
   * Counts frames that got past plane copying and decides which frames are sampled for
   * diagnostics.
   */
  private long frames;
  /**
   * Limits the bypass warning to the first exception for each instance.
   */
  private boolean errorReported;

  /**
   * These buffers are reused across frames and only ever grown, so they may be longer than the
   * current frame; only the first width*height or cw*ch bytes are meaningful.
   */
  private byte[] yPlane = new byte[0];
  private byte[] uPlane = new byte[0];
  private byte[] vPlane = new byte[0];
  private byte[] lumaBefore = new byte[0];

  public WawuhBeautyProcessor(WawuhBeautyKernel.Style style) {
    this.fixed = style == null ? null : new WawuhEffects(style, null, null, null);
    this.faceSession = WawuhFaceTracker.begin();
    Log.i("WawuhBeauty", "ATTACHED style=" + (style == null ? "gallery" : style.name));
  }

  /**
   * The default instance uses the AUTO style, so it never follows the gallery.
   */
  public WawuhBeautyProcessor() {
    this(WawuhBeautyKernel.Style.AUTO);
  }

  /** Varian galeri: efek dibaca live dari WawuhEffects.current() di tiap frame. */
  public static WawuhBeautyProcessor gallery() {
    return new WawuhBeautyProcessor(null);
  }

  @Override
  public VideoFrame process(VideoFrame frame, SurfaceTextureHelper textureHelper) {
    // Baca efek live dari galeri di tiap frame -> ganti look/sticker langsung terasa
    // tanpa di-restart.
    WawuhEffects effects = fixed != null ? fixed : WawuhEffects.current();

    // Bypass penuh kalau tidak ada efek aktif.
    if (!effects.any()) return null;

    var buffer = frame.getBuffer();
    int w = buffer.getWidth();
    int h = buffer.getHeight();

    int rot = frame.getRotation();

    long t0 = SystemClock.elapsedRealtimeNanos();
    VideoFrame.Buffer scaled = null;
    VideoFrame.I420Buffer src = null;
    JavaI420Buffer dst = null;

    // Names the step in progress so the catch block can report where a failure happened.
    var stage = "SCALE";
    try {
      // Batasi sisi terpanjang ke 640px (ukuran genap) sebelum efek.
      if (Math.max(w, h) > 640) {
        // For example, 1280x720 gives a scale of 0.5 and an output of 640x360. The &~1 keeps sizes
        // even for the 2x2 chroma subsampling, and max(2, ...) stops a thin frame from collapsing
        // to zero.
        float scale = 640f / Math.max(w, h);
        int ow = Math.max(2, Math.round(w * scale) & ~1);
        int oh = Math.max(2, Math.round(h * scale) & ~1);
        scaled = buffer.cropAndScale(0, 0, w, h, ow, oh);
        buffer = scaled;
      }

      stage = "I420";
      src = buffer.toI420();
      int width = src.getWidth();
      int height = src.getHeight();
      // Chroma sizes round up, so a width of 641 gives 321 chroma columns.
      int cw = (width + 1) / 2;
      int ch = (height + 1) / 2;

      // lumaBefore grows together with yPlane so the sampled copy always fits.
      if (yPlane.length < width * height) {
        yPlane = new byte[width * height];
        lumaBefore = new byte[width * height];
      }
      if (uPlane.length < cw * ch) {
        uPlane = new byte[cw * ch];
        vPlane = new byte[cw * ch];
      }
      read(src.getDataY(), src.getStrideY(), yPlane, width, height);
      read(src.getDataU(), src.getStrideU(), uPlane, cw, ch);
      read(src.getDataV(), src.getStrideV(), vPlane, cw, ch);

      // Rotasi frame diteruskan ke tracker.
      stage = "TRACK";
      WawuhFaceRegions regions =
          WawuhFaceTracker.track(yPlane, uPlane, vPlane, width, height, rot, faceSession);
      float blend = faceSession.blend();
      // A face counts only when there are regions and a positive blend; blend then scales the
      // strength of the retouch, warp and background stages.
      boolean face = regions != null && blend > 0f;

      // Frame pertama dan tiap 120 frame: simpan luma asli untuk diagnostik deltaY.
      long captured = ++frames;
      // Samples frames 1, 120, 240 and so on, and snapshots luma before any effect touches it.
      boolean sampled = captured == 1 || captured % 120 == 0;
      if (sampled) System.arraycopy(yPlane, 0, lumaBefore, 0, width * height);

      // Retouch wajah sesuai look.
      boolean drawn = false;
      if (face && effects.look != null) {
        stage = "RETOUCH";
        WawuhBeautyKernel.apply(width, height, yPlane, uPlane, vPlane, regions, blend, effects.look);
        if (regions.forehead != null) {
          stage = "FOREHEAD";
          WawuhBeautyKernel.forehead(width, height, yPlane, regions.forehead, blend);
          // The same forehead region is applied to the half-size chroma planes using chroma
          // dimensions.
          WawuhBeautyKernel.forehead(cw, ch, uPlane, regions.forehead, blend);
          WawuhBeautyKernel.forehead(cw, ch, vPlane, regions.forehead, blend);
        }
        drawn = true;
      }

      // Efek fun "mata-besar": bulge di sekitar kedua mata.
      boolean bigEyes = "mata-besar".equals(effects.fun);
      if (face && regions.anchors != null && bigEyes) {
        stage = "WARP";
        float dx = (regions.anchors[WawuhFaceRegions.ANCHOR_EYE_RIGHT]
            - regions.anchors[WawuhFaceRegions.ANCHOR_EYE_LEFT]) * width;
        float dy = (regions.anchors[WawuhFaceRegions.ANCHOR_EYE_RIGHT + 1]
            - regions.anchors[WawuhFaceRegions.ANCHOR_EYE_LEFT + 1]) * height;
        // The radius is 45% of the distance between the eyes, so eyes 100 px apart give 45 px;
        // strength is blend*0.38.
        float radius = (float) Math.sqrt(dx * dx + dy * dy) * 0.45f;
        // Each eye's y value follows its x at index + 1.
        for (int eye : new int[] {WawuhFaceRegions.ANCHOR_EYE_LEFT, WawuhFaceRegions.ANCHOR_EYE_RIGHT}) {
          float cx = regions.anchors[eye] * width;
          float cy = regions.anchors[eye + 1] * height;
          WawuhFx.bulge(
              width, height, yPlane, uPlane, vPlane, cx, cy, radius, blend * 0.38f);
        }
        drawn = true;
      }

      // Ganti background pakai mask segmentasi orang.
      if (effects.background != null) {
        stage = "BACKGROUND";
        WawuhSegmenter.Mask mask =
            WawuhSegmenter.track(
                yPlane,
                uPlane,
                vPlane,
                width,
                height,
                rot,
                face ? regions.centerX : Float.NaN,
                face ? regions.centerY : Float.NaN,
                personSession);
        if (mask != null) {
          WawuhFx.background(
              width,
              height,
              yPlane,
              uPlane,
              vPlane,
              mask.data,
              mask.width,
              mask.height,
              mask.offsetX,
              mask.offsetY,
              effects.background,
              rot,
              1f,
              backgrounds);
          drawn = true;
        }
      }

      // Stiker hanya kalau anchor wajah ada dan blend > 0.5.
      if (face && regions.anchors != null && blend > 0.5f) {
        stage = "STICKER";
        if (effects.accessory != null) {
          drawn |=
              stickers.draw(effects.accessory, regions, width, height, yPlane, uPlane, vPlane);
        }
        if (effects.fun != null && !"mata-besar".equals(effects.fun)) {
          drawn |= stickers.draw(effects.fun, regions, width, height, yPlane, uPlane, vPlane);
        }
      }

      // Diagnostik: rata-rata selisih luma sebelum/sesudah efek, sampel tiap 61 piksel.
      if (sampled) {
        long sum = 0;
        int n = 0;
        // Checks every 61st pixel, so 640x360 gives 3778 samples. n is positive whenever the frame
        // has at least one pixel.
        for (int i = 0; i < width * height; i += 61) {
          sum += Math.abs((lumaBefore[i] & 0xff) - (yPlane[i] & 0xff));
          n++;
        }
        report(width, height, face, (double) sum / n, blend, t0, effects);
      }

      // Tidak ada yang digambar dan tidak diskalakan: frame asli dipakai apa adanya.
      if (!drawn && scaled == null) return null;

      stage = "ALLOCATE";
      dst = JavaI420Buffer.allocate(width, height);
      write(yPlane, width, height, dst.getDataY(), dst.getStrideY());
      write(uPlane, cw, ch, dst.getDataU(), dst.getStrideU());
      write(vPlane, cw, ch, dst.getDataV(), dst.getStrideV());
      VideoFrame out = new VideoFrame(dst, rot, frame.getTimestampNs());
      // Clearing dst hands ownership to the returned frame, so finally does not release the buffer
      // the caller now holds.
      dst = null;
      return out;
    } catch (RuntimeException e) {
      if (!errorReported) {
        errorReported = true;
        Log.w(
            "WawuhBeauty", "BYPASS stage=" + stage + " type=" + e.getClass().getSimpleName());
      }
      return null;
    } finally {
      // The converted and scaled intermediates are released on every path, including early returns
      // and exceptions.
      if (src != null) src.release();
      if (scaled != null) scaled.release();
      if (dst != null) dst.release();
    }
  }

  /**
   * Logs one diagnostic line. blend and deltaY are rounded to two decimals, and processingMs
   * counts from t0, which was taken before scaling.
   */
  private void report(
      int width,
      int height,
      boolean face,
      double deltaY,
      float blend,
      long started,
      WawuhEffects effects) {
    Log.i(
        "WawuhBeauty",
        "FRAME count="
            + frames
            + " size="
            + width
            + "x"
            + height
            + " face="
            + face
            + " blend="
            + Math.round(blend * 100) / 100f
            + " fx="
            + (effects.look == null ? "-" : effects.look.name)
            + "/"
            + effects.accessory
            + "/"
            + effects.background
            + "/"
            + effects.fun
            + " deltaY="
            + Math.round(deltaY * 100) / 100.0
            + " processingMs="
            + (SystemClock.elapsedRealtimeNanos() - started) / 1_000_000.0
            + " detectMs="
            + faceSession.detectMs());
  }

  // Salin plane ke array rapat, padding stride di-skip.
  private static void read(
      ByteBuffer plane, int stride, byte[] out, int width, int height) {
    // Duplicating leaves the caller's buffer position untouched. Each row starts at base +
    // y*stride, and only width bytes are copied, so stride padding is dropped.
    var p = plane.duplicate();
    int base = plane.position();
    for (int y = 0; y < height; y++) {
      ((Buffer) p).position(base + y * stride);
      p.get(out, y * width, width);
    }
  }

  /**
   * Mirrors read: it writes each packed row at its stride offset in the destination plane.
   */
  private static void write(
      byte[] in, int width, int height, ByteBuffer plane, int stride) {
    var p = plane.duplicate();
    int base = plane.position();
    for (int y = 0; y < height; y++) {
      ((Buffer) p).position(base + y * stride);
      p.put(in, y * width, width);
    }
  }
}
