/*
 * Stand-in for ML Kit's FaceDetectorOptions (face detection is not served here). The stand-in
 * detector always gives contours and reads only the minimum face size.
 */
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {
  public static final int PERFORMANCE_MODE_FAST = 1;
  public static final int CONTOUR_MODE_ALL = 2;

  final float minFaceSize;

  private FaceDetectorOptions(float minFaceSize) {
    this.minFaceSize = minFaceSize;
  }

  public static class Builder {
    private float minFaceSize = 0.1f;

    /**
     * The mode is dropped, whereas ML Kit trades speed against accuracy with it.
     */
    public Builder setPerformanceMode(int mode) {
      return this;
    }

    public Builder setContourMode(int mode) {
      return this;
    }

    public Builder setMinFaceSize(float size) {
      minFaceSize = size;
      return this;
    }

    public FaceDetectorOptions build() {
      return new FaceDetectorOptions(minFaceSize);
    }
  }
}
