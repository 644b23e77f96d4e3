/*
 * Stand-in for ML Kit's FaceDetector (face detection is not served here, and ML Kit's runtime does
 * not start under Robolectric). process() finds the box of skin-coloured pixels in the NV21 image
 * and answers one Face whose contours sit at fixed proportions of that box, with ML Kit's point
 * counts, in the upright image's pixels; too few skin pixels give no face.
 */
package com.google.mlkit.vision.face;

import android.graphics.PointF;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaceDetector {
  private final FaceDetectorOptions options;
  private boolean closed;

  FaceDetector(FaceDetectorOptions options) {
    this.options = options;
  }

  /**
   * The task is already complete when returned, and detection runs on the calling thread. ML Kit's
   * task completes later, on its own executor.
   */
  public Task<List<Face>> process(InputImage image) {
    if (closed) return Tasks.forException(new IllegalStateException("Detector is closed"));
    Face face = find(image);
    return Tasks.forResult(face == null ? Collections.emptyList() : Collections.singletonList(face));
  }

  public void close() {
    closed = true;
  }

  private Face find(InputImage image) {
    int width = image.getWidth();
    int height = image.getHeight();
    ByteBuffer data = image.getByteBuffer();
    int minX = width;
    int minY = height;
    int maxX = -1;
    int maxY = -1;
    int count = 0;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // Always reads the bytes as NV21, with V before U after the Y plane, and never checks
        // getFormat(). ML Kit also decodes YV12 byte arrays and bitmaps.
        int chroma = width * height + (y / 2) * width + (x / 2) * 2;
        int luma = data.get(y * width + x) & 0xff;
        int v = data.get(chroma) & 0xff;
        int u = data.get(chroma + 1) & 0xff;
        // Skin in BT.601 chroma: Cb 77..127 and Cr 133..173, and not too dark.
        if (luma > 50 && u >= 77 && u <= 127 && v >= 133 && v <= 173) {
          count++;
          minX = Math.min(minX, x);
          maxX = Math.max(maxX, x);
          minY = Math.min(minY, y);
          maxY = Math.max(maxY, y);
        }
      }
    }
    if (count < width * height / 100) return null;
    float[] a = image.upright(minX / (float) width, minY / (float) height);
    float[] b = image.upright((maxX + 1) / (float) width, (maxY + 1) / (float) height);
    int uprightWidth = image.uprightWidth();
    int uprightHeight = image.uprightHeight();
    Rect box = new Rect(
        Math.round(Math.min(a[0], b[0]) * uprightWidth),
        Math.round(Math.min(a[1], b[1]) * uprightHeight),
        Math.round(Math.max(a[0], b[0]) * uprightWidth),
        Math.round(Math.max(a[1], b[1]) * uprightHeight));
    if (box.width() < options.minFaceSize * uprightWidth) return null;

    Map<Integer, FaceContour> contours = new HashMap<>();
    contour(contours, FaceContour.FACE, ring(box, .5f, .5f, .5f, .5f, 36));
    contour(contours, FaceContour.LEFT_EYE, ring(box, .67f, .42f, .09f, .04f, 16));
    contour(contours, FaceContour.RIGHT_EYE, ring(box, .33f, .42f, .09f, .04f, 16));
    contour(contours, FaceContour.LEFT_EYEBROW_TOP, line(box, .56f, .32f, .80f, .32f, 5));
    contour(contours, FaceContour.LEFT_EYEBROW_BOTTOM, line(box, .56f, .35f, .80f, .35f, 5));
    contour(contours, FaceContour.RIGHT_EYEBROW_TOP, line(box, .20f, .32f, .44f, .32f, 5));
    contour(contours, FaceContour.RIGHT_EYEBROW_BOTTOM, line(box, .20f, .35f, .44f, .35f, 5));
    contour(contours, FaceContour.UPPER_LIP_TOP, line(box, .36f, .73f, .64f, .73f, 11));
    contour(contours, FaceContour.UPPER_LIP_BOTTOM, line(box, .38f, .76f, .62f, .76f, 9));
    contour(contours, FaceContour.LOWER_LIP_TOP, line(box, .38f, .77f, .62f, .77f, 9));
    contour(contours, FaceContour.LOWER_LIP_BOTTOM, line(box, .38f, .81f, .62f, .81f, 9));
    contour(contours, FaceContour.NOSE_BRIDGE, line(box, .5f, .42f, .5f, .6f, 2));
    contour(contours, FaceContour.NOSE_BOTTOM, line(box, .44f, .63f, .56f, .63f, 3));
    contour(contours, FaceContour.LEFT_CHEEK, line(box, .73f, .62f, .73f, .62f, 1));
    contour(contours, FaceContour.RIGHT_CHEEK, line(box, .27f, .62f, .27f, .62f, 1));
    return new Face(box, contours);
  }

  private static void contour(Map<Integer, FaceContour> contours, int type, List<PointF> points) {
    contours.put(type, new FaceContour(type, points));
  }

  /** count points on an ellipse, clockwise from its top; centre and radii are box fractions. */
  private static List<PointF> ring(Rect box, float cx, float cy, float rx, float ry, int count) {
    List<PointF> points = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      double angle = 2 * Math.PI * i / count;
      points.add(at(box, cx + rx * (float) Math.sin(angle), cy - ry * (float) Math.cos(angle)));
    }
    return points;
  }

  /** count points evenly from (x0, y0) to (x1, y1), in box fractions. */
  private static List<PointF> line(Rect box, float x0, float y0, float x1, float y1, int count) {
    List<PointF> points = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      float t = count == 1 ? 0f : i / (float) (count - 1);
      points.add(at(box, x0 + (x1 - x0) * t, y0 + (y1 - y0) * t));
    }
    return points;
  }

  private static PointF at(Rect box, float x, float y) {
    return new PointF(box.left + x * box.width(), box.top + y * box.height());
  }
}
