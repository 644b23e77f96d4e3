/*
 * Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage. The served vision-common needs
 * ML Kit's runtime, which does not start under Robolectric, so this one only keeps the image's
 * bytes, size, rotation and format for the face and selfie stand-ins beside it.
 */
package com.google.mlkit.vision.common;

import java.nio.ByteBuffer;

public class InputImage {
  public static final int IMAGE_FORMAT_NV21 = 17;

  private final ByteBuffer data;
  private final int width;
  private final int height;
  private final int rotationDegrees;
  private final int format;

  private InputImage(ByteBuffer data, int width, int height, int rotationDegrees, int format) {
    this.data = data;
    this.width = width;
    this.height = height;
    this.rotationDegrees = rotationDegrees;
    this.format = format;
  }

  /**
   * Any rotation or format is accepted here. ML Kit throws IllegalArgumentException for rotations
   * other than 0, 90, 180 and 270, and for formats other than NV21 and YV12.
   */
  public static InputImage fromByteArray(
      byte[] bytes, int width, int height, int rotationDegrees, int format) {
    return new InputImage(ByteBuffer.wrap(bytes), width, height, rotationDegrees, format);
  }

  public ByteBuffer getByteBuffer() {
    return data.duplicate();
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getRotationDegrees() {
    return rotationDegrees;
  }

  public int getFormat() {
    return format;
  }

  /**
   * Maps a point of the stored (raw) image, in 0..1, to the image turned upright by its rotation.
   * Turning clockwise by 90 takes raw (x, y) to upright (1 - y, x).
   */
  public float[] upright(float x, float y) {
    switch (rotationDegrees) {
      case 90:
        return new float[] {1f - y, x};
      case 180:
        return new float[] {1f - x, 1f - y};
      case 270:
        return new float[] {y, 1f - x};
      default:
        return new float[] {x, y};
    }
  }

  public int uprightWidth() {
    return rotationDegrees % 180 == 0 ? width : height;
  }

  public int uprightHeight() {
    return rotationDegrees % 180 == 0 ? height : width;
  }
}
