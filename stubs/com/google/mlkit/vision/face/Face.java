/*
 * Stand-in for ML Kit's Face (face detection is not served here): a bounding box and contours in
 * the upright image's pixels.
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import java.util.Map;

/**
 * ML Kit's Face also gives landmarks, head angles and probabilities.
 */
public class Face {
  private final Rect boundingBox;
  private final Map<Integer, FaceContour> contours;

  Face(Rect boundingBox, Map<Integer, FaceContour> contours) {
    this.boundingBox = boundingBox;
    this.contours = contours;
  }

  public Rect getBoundingBox() {
    return boundingBox;
  }

  public FaceContour getContour(int type) {
    return contours.get(type);
  }
}
