/*
 * Stand-in for ML Kit's SelfieSegmenterOptions (selfie segmentation is not served here). The
 * stand-in segmenter works the same in every mode.
 */
package com.google.mlkit.vision.segmentation.selfie;

public class SelfieSegmenterOptions {
  public static final int STREAM_MODE = 1;

  private SelfieSegmenterOptions() {}

  public static class Builder {
    /**
     * The mode is ignored here, unlike in ML Kit.
     */
    public Builder setDetectorMode(int mode) {
      return this;
    }

    public SelfieSegmenterOptions build() {
      return new SelfieSegmenterOptions();
    }
  }
}
