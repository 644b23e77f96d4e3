/*
 * Stand-in for WebRTC's org.webrtc.JavaI420Buffer: the real one allocates and scales in native
 * code. Planes are Java direct buffers with tight strides; cropAndScale samples each plane of the
 * crop into a new buffer of the asked size.
 */
package org.webrtc;

import java.nio.ByteBuffer;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
  private final int width;
  private final int height;
  private final ByteBuffer dataY;
  private final ByteBuffer dataU;
  private final ByteBuffer dataV;

  private JavaI420Buffer(int width, int height) {
    this.width = width;
    this.height = height;
    int chromaWidth = (width + 1) / 2;
    int chromaHeight = (height + 1) / 2;
    dataY = ByteBuffer.allocateDirect(width * height);
    dataU = ByteBuffer.allocateDirect(chromaWidth * chromaHeight);
    dataV = ByteBuffer.allocateDirect(chromaWidth * chromaHeight);
  }

  public static JavaI420Buffer allocate(int width, int height) {
    return new JavaI420Buffer(width, height);
  }

  @Override
  public int getWidth() {
    return width;
  }

  @Override
  public int getHeight() {
    return height;
  }

  @Override
  public ByteBuffer getDataY() {
    return dataY.slice();
  }

  @Override
  public ByteBuffer getDataU() {
    return dataU.slice();
  }

  @Override
  public ByteBuffer getDataV() {
    return dataV.slice();
  }

  @Override
  public int getStrideY() {
    return width;
  }

  @Override
  public int getStrideU() {
    return (width + 1) / 2;
  }

  @Override
  public int getStrideV() {
    return (width + 1) / 2;
  }

  @Override
  public VideoFrame.I420Buffer toI420() {
    return this;
  }

  /** The planes are Java memory, so the collector frees them; there is nothing to hand back. */
  @Override
  public void release() {
  }

  @Override
  public VideoFrame.Buffer cropAndScale(
      int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
    // This always copies into a new buffer, even when the scale size equals the crop size; WebRTC
    // returns a view that shares the planes in that case and otherwise scales in native code.
    JavaI420Buffer scaled = allocate(scaleWidth, scaleHeight);
    scale(dataY, width, cropX, cropY, cropWidth, cropHeight, scaled.dataY, scaleWidth, scaleHeight);
    int chromaWidth = (scaleWidth + 1) / 2;
    int chromaHeight = (scaleHeight + 1) / 2;
    scale(dataU, getStrideU(), cropX / 2, cropY / 2, (cropWidth + 1) / 2, (cropHeight + 1) / 2,
        scaled.dataU, chromaWidth, chromaHeight);
    scale(dataV, getStrideV(), cropX / 2, cropY / 2, (cropWidth + 1) / 2, (cropHeight + 1) / 2,
        scaled.dataV, chromaWidth, chromaHeight);
    return scaled;
  }

  /** Box filter: each target pixel is the mean of the source pixels that it covers. */
  private static void scale(ByteBuffer source, int stride, int left, int top, int cropWidth,
      int cropHeight, ByteBuffer target, int width, int height) {
    for (int y = 0; y < height; y++) {
      int y0 = top + y * cropHeight / height;
      int y1 = Math.max(y0 + 1, top + (y + 1) * cropHeight / height);
      for (int x = 0; x < width; x++) {
        int x0 = left + x * cropWidth / width;
        int x1 = Math.max(x0 + 1, left + (x + 1) * cropWidth / width);
        int sum = 0;
        for (int sy = y0; sy < y1; sy++) {
          for (int sx = x0; sx < x1; sx++) {
            sum += source.get(sy * stride + sx) & 0xff;
          }
        }
        target.put(y * width + x, (byte) (sum / ((y1 - y0) * (x1 - x0))));
      }
    }
  }
}
