/*
 * Stand-in for ML Kit's selfie Segmenter (not served here, and ML Kit's runtime does not start
 * under Robolectric). A pixel's person confidence is 1 where its colour differs clearly from the
 * mean colour of the image's border, else 0, in the upright image's size and orientation.
 */
package com.google.mlkit.vision.segmentation;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Segmenter {
  private static final int DIFFERENCE = 40;

  private boolean closed;

  Segmenter() {}

  /**
   * Returns a task that is already complete, computed on the calling thread, unlike ML Kit, which
   * runs its model asynchronously; each mask value is exactly 0 or 1.
   */
  public Task<SegmentationMask> process(InputImage image) {
    if (closed) return Tasks.forException(new IllegalStateException("Segmenter is closed"));
    int width = image.getWidth();
    int height = image.getHeight();
    // Only NV21 byte-buffer input is read here; ML Kit also accepts bitmaps and other image
    // formats.
    ByteBuffer data = image.getByteBuffer();
    long[] sum = new long[3];
    int border = 0;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        if (y != 0 && y != height - 1 && x != 0 && x != width - 1) continue;
        int[] colour = colour(data, width, height, x, y);
        for (int i = 0; i < 3; i++) sum[i] += colour[i];
        border++;
      }
    }
    int uprightWidth = image.uprightWidth();
    int uprightHeight = image.uprightHeight();
    ByteBuffer mask = ByteBuffer.allocateDirect(uprightWidth * uprightHeight * 4)
        .order(ByteOrder.nativeOrder());
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int[] colour = colour(data, width, height, x, y);
        int difference = 0;
        for (int i = 0; i < 3; i++) difference += Math.abs(colour[i] - (int) (sum[i] / border));
        float[] point = image.upright((x + .5f) / width, (y + .5f) / height);
        int index = (int) (point[1] * uprightHeight) * uprightWidth + (int) (point[0] * uprightWidth);
        mask.putFloat(index * 4, difference > DIFFERENCE ? 1f : 0f);
      }
    }
    return Tasks.forResult(new SegmentationMask(mask, uprightWidth, uprightHeight));
  }

  public void close() {
    closed = true;
  }

  /** Y, U and V of one pixel of an NV21 image. */
  private static int[] colour(ByteBuffer data, int width, int height, int x, int y) {
    int chroma = width * height + (y / 2) * width + (x / 2) * 2;
    return new int[] {
      data.get(y * width + x) & 0xff, data.get(chroma + 1) & 0xff, data.get(chroma) & 0xff
    };
  }
}
