/*
 * Retouches a planar YUV 4:2:0 frame in place, using face masks from WawuhFaceRegions and a Style
 * preset of tuning values. apply builds a skin weight per chroma cell inside a padded face box. It
 * then runs, in order, luma smoothing with a tone lift, chroma evening with lip and blush tint, a
 * luma pass for brows, lashes, lips, highlight and shade, and finally hair toning; if no cell is
 * clearly skin it goes straight to hair. The passes share a per-thread Workspace whose buffers
 * grow and are reused, and whose mask lookups (map, any, sample) answer for whatever grid the most
 * recent map call described. forehead separately warps a luma strip, reading from its own cached
 * tile.
 */
package com.fenmenix.wawuh;

import java.util.Arrays;

public final class WawuhBeautyKernel {
  /**
   * Bundles one preset: the name matched by named, per-pass strengths and target chroma values,
   * and a texture gain table built once in the constructor.
   */
  public static final class Style {
    public static final Style AUTO = new Style("auto", 260.0f, 0.12f, 12.0f, 0.7f, 3.0f, 1.0f, 118.0f, 174.0f, 0.34f, 0.06f, 120.0f, 168.0f, 0.28f, 0.5f, 0.6f, 12.0f, 9.0f, 0.75f);
    public static final Style KOREA = new Style("korea", 380.0f, 0.08f, 18.0f, 0.8f, 5.0f, 2.0f, 116.0f, 180.0f, 0.42f, 0.03f, 124.0f, 166.0f, 0.24f, 0.38f, 0.55f, 14.0f, 6.0f, 0.75f);
    public static final Style CHINA = new Style("china", 340.0f, 0.1f, 16.0f, 0.8f, 5.0f, 0.0f, 112.0f, 184.0f, 0.48f, 0.1f, 120.0f, 170.0f, 0.3f, 0.6f, 0.7f, 16.0f, 13.0f, 0.75f);
    public static final Style JAWA = new Style("jawa", 240.0f, 0.14f, 9.0f, 0.65f, 0.0f, 1.0f, 110.0f, 166.0f, 0.34f, 0.1f, 116.0f, 162.0f, 0.2f, 0.5f, 0.6f, 10.0f, 9.0f, 0.75f);
    public static final Style PRIA = new Style("pria", 160.0f, 0.22f, 7.0f, 0.55f, 1.0f, 0.0f, 128.0f, 128.0f, 0.0f, 0.0f, 128.0f, 128.0f, 0.0f, 0.45f, 0.3f, 8.0f, 12.0f, 0.9f);
    public static final Style[] ALL = {AUTO, KOREA, CHINA, JAWA, PRIA};
    public final String name;
    /**
     * Read by apply and hair: glow is the base tone lift, even the pull toward local average
     * chroma, cbShift/crShift fixed U/V offsets, lipCb/lipCr and blushCb/blushCr target chroma,
     * lip/blush tint strengths, lipDepth the luma darkening under the lips mask, brow/lash
     * darkening strengths, highlight/shade luma offsets, and hair the pull toward the hair tone.
     */
    final float glow;
    final float even;
    final float cbShift;
    final float crShift;
    final float lipCb;
    final float lipCr;
    final float lip;
    final float lipDepth;
    final float blushCb;
    final float blushCr;
    final float blush;
    final float brow;
    final float lash;
    final float highlight;
    final float shade;
    final float hair;
    /**
     * Texture gain indexed by clamped local luma variance 0..4095; low variance gives a small gain
     * so flat skin is smoothed harder, while textured areas keep more of their detail.
     */
    final float[] gain = new float[4096];

    Style(String name, float gainKnee, float gainFloor, float glow, float even, float cbShift,
          float crShift, float lipCb, float lipCr, float lip, float lipDepth, float blushCb, float blushCr,
          float blush, float brow, float lash, float highlight, float shade, float hair) {
      this.name = name;
      this.glow = glow;
      this.even = even;
      this.cbShift = cbShift;
      this.crShift = crShift;
      this.lipCb = lipCb;
      this.lipCr = lipCr;
      this.lip = lip;
      this.lipDepth = lipDepth;
      this.blushCb = blushCb;
      this.blushCr = blushCr;
      this.blush = blush;
      this.brow = brow;
      this.lash = lash;
      this.highlight = highlight;
      this.shade = shade;
      this.hair = hair;
      // Gain rises from gainFloor at zero variance toward 1 and is halfway there at variance
      // gainKnee; for AUTO (knee 260, floor 0.12) gain[0] is 0.12 and gain[260] is 0.12 + 0.88·0.5
      // = 0.56. Knee and floor are not kept after this loop.
      for (int i = 0; i < gain.length; i++) {
        gain[i] = gainFloor + (1.0f - gainFloor) * i / (i + gainKnee);
      }
    }

    /**
     * Exact, case-sensitive match, with the first hit in ALL winning; an unknown name, or null,
     * falls back to AUTO rather than failing.
     */
    public static Style named(String name) {
      for (Style style : ALL) {
        if (style.name.equals(name)) {
          return style;
        }
      }
      return AUTO;
    }
  }


  private static final int[] LIGHT = new int[256];
  private static final int[] HAIR_TONE = new int[256];
  private static final int[] HAIR_LIGHT = new int[256];
  /**
   * Sized so the largest divisor fits: the smoothing window is at most 11 by 11 chroma cells of 4
   * luma pixels each, 484, and chroma averaging uses at most 121 cells. Index 0 stays 0.
   */
  private static final float[] INVERSE = new float[485];
  /**
   * Each thread keeps its own scratch buffers across calls, so buffers are only reallocated when a
   * larger region arrives.
   */
  private static final ThreadLocal<Workspace> WORKSPACE = ThreadLocal.withInitial(() -> new Workspace());

  static {
    for (int i = 0; i < 256; i++) {
      // LIGHT says how much a luma level may be smoothed, 0..256: zero at 30 and below and at 245
      // and above, full from 46 to 229; e.g. LIGHT[38] = 128·256 >> 8 = 128.
      LIGHT[i] = ramp(i - 30, 16) * ramp(245 - i, 16) >> 8;
      // Gamma 1.35 curve that darkens mid tones while keeping 0 and 255; 128 maps to about 101.
      HAIR_TONE[i] = (int) Math.round(255.0 * Math.pow(i / 255.0, 1.35));
      // HAIR_LIGHT is full (256) at luma 103 and below and falls to 0 at 155, so brighter hair
      // pixels are toned less.
      HAIR_LIGHT[i] = ramp(155 - i, 5);
    }

    // Calculate reciprocals once so hot pixel loops avoid repeated float division.
    for (int i = 1; i < INVERSE.length; i++) {
      INVERSE[i] = 1.0f / i;
    }
  }

  private WawuhBeautyKernel() {}

  /**
   * Checks 4:2:0 plane sizes, with chroma planes at half size rounded up; e.g. 5×3 luma needs 3×2
   * = 6 bytes in u and v. Longer arrays pass, and only their leading bytes are used.
   */
  public static void validate(int width, int height, byte[] y, byte[] u, byte[] v) {
    int chromaW = (width + 1) / 2;
    int chromaH = (height + 1) / 2;
    if (width < 1 || height < 1 || y == null || u == null || v == null
        || y.length < width * height || u.length < chromaW * chromaH
        || v.length < chromaW * chromaH) {
      throw new IllegalArgumentException("Invalid video plane");
    }
  }

  /**
   * Same as the full overload with the AUTO style.
   */
  public static void apply(int width, int height, byte[] y, byte[] u, byte[] v,
                           WawuhFaceRegions regions, float amount) {
    apply(width, height, y, u, v, regions, amount, Style.AUTO);
  }

  public static void apply(int width, int height, byte[] y, byte[] u, byte[] v,
                           WawuhFaceRegions regions, float amount, Style style) {
    validate(width, height, y, u, v);
    // A NaN amount fails amount > 0 and also returns here.
    if (regions == null || regions.isEmpty() || !(amount > 0.0f)) {
      return;
    }

    // strength is amount capped at 1 in 1/256 units, so amount 0.5 gives 128.
    int strength = Math.round(Math.min(1.0f, amount) * 256.0f);
    int chromaW = (width + 1) / 2;
    int chromaH = (height + 1) / 2;
    // bandY is a margin in luma pixels, about 3.5% of the face width clamped to 3..10; a face
    // spanning 0.4 of a 640-wide frame gives round(256·0.035) = 9.
    int bandY = Math.max(3, Math.min(10, Math.round((regions.maxX - regions.minX) * width * 0.035f)));
    // The face box is padded by bandY + 2 and its start rounded down to even, so it begins on a
    // chroma cell boundary and startX >> 1 is exact.
    int startX = Math.max(0, (int) Math.floor(regions.minX * width) - bandY - 2) & ~1;
    int startY = Math.max(0, (int) Math.floor(regions.minY * height) - bandY - 2) & ~1;
    int endX = Math.min(width, (int) Math.ceil(regions.maxX * width) + bandY + 2);
    int endY = Math.min(height, (int) Math.ceil(regions.maxY * height) + bandY + 2);
    // A box under two luma pixels in either direction leaves the frame unchanged.
    if (endX - startX < 2 || endY - startY < 2) {
      return;
    }

    int ccx = startX >> 1;
    int ccy = startY >> 1;
    // Chroma cell range covering the luma box, rounding the end up so an odd last luma column
    // still gets its cell.
    int ccx1 = Math.min(chromaW, ((endX + 1) >> 1));
    int ccy1 = Math.min(chromaH, ((endY + 1) >> 1));
    int wide = ccx1 - ccx;
    int high = ccy1 - ccy;
    Workspace workspace = WORKSPACE.get();
    // Buffers are sized to the chroma cell box, and map makes i, j below index that same box when
    // sampling the masks.
    workspace.prepare(wide * high, wide);
    int[] weightMap = workspace.weight;
    int[] cuMap = workspace.cu;
    int[] cvMap = workspace.cv;
    workspace.map(regions, chromaW, chromaH, ccx, ccy, ccx1, ccy1);
    long brightness = 0;
    int skinCount = 0;
    // Original chroma is copied into cuMap/cvMap because later passes write u and v in place while
    // still needing unmodified neighbours for their averages.
    for (int j = 0; j < high; j++) {
      for (int i = 0; i < wide; i++) {
        int index = j * wide + i;
        int chromaIndex = (ccy + j) * chromaW + ccx + i;
        int uu = u[chromaIndex] & 0xff;
        int vv = v[chromaIndex] & 0xff;
        cuMap[index] = uu;
        cvMap[index] = vv;
        // Cells with no skin mask under any of the four taps get weight 0; luma smoothing skips
        // them, and the chroma pass skips them unless they are tinted.
        if (!workspace.any(regions.skin, i, j)) {
          weightMap[index] = 0;
          continue;
        }
        int skin = workspace.sample(regions.skin, i, j);
        // skin + (skin >> 7) lifts a full mask of 255 to 256, so a full mask times full skinChroma
        // gives weight 256.
        weightMap[index] = (skin + (skin >> 7)) * skinChroma(uu, vv) >> 8;
        // Only cells above half weight feed the brightness average, which reads the cell's
        // top-left luma pixel, clamped to the frame.
        if (weightMap[index] > 128) {
          brightness += y[Math.min(height - 1, (ccy + j) * 2) * width
              + Math.min(width - 1, (ccx + i) * 2)] & 0xff;
          skinCount++;
        }
      }
    }
    // With no confident skin the face passes are skipped, but hair toning still runs.
    if (skinCount == 0) {
      hair(width, height, y, u, v, regions, strength, workspace, style);
      return;
    }

    // Darker faces get a stronger lift: average skin luma 95 gives (135 - 95)/4 = 10, the cap, so
    // AUTO's gain is 12 + 10 = 22, while averages of 135 or more add nothing.
    float gain = style.glow + Math.max(0.0f, Math.min(10.0f, (135.0f - (float) brightness / skinCount) / 4.0f));
    int[] table = workspace.tone;
    for (int i = 0; i < 256; i++) {
      // The lift gain·i·(255 - i)/16256 is zero at 0 and 255 and peaks at mid grey: i·(255 - i) is
      // 16256 at i = 128, so table[128] = 128 + gain.
      table[i] = clamp(Math.round(i + gain * i * (255 - i) / 16256.0f));
    }
    int[] lumaSum = workspace.lumaSums;
    int[] lumaSq = workspace.lumaSquares;
    int[] lumaCount = workspace.lumaCounts;
    // Per chroma cell, records the sum, sum of squares and count of its up to four luma pixels
    // (fewer at an odd right or bottom edge), taken before any luma is written.
    for (int j = 0; j < high; j++) {
      for (int i = 0; i < wide; i++) {
        int yy = (ccy + j) * 2;
        int xx = (ccx + i) * 2;
        int sum = 0;
        int square = 0;
        int count = 0;
        for (int yu = 0; yu < 2; yu++) {
          if (yy + yu >= height) {
            break;
          }
          for (int xu = 0; xu < 2 && xx + xu < width; xu++) {
            int value = y[(yy + yu) * width + xx + xu] & 0xff;
            sum += value;
            square += value * value;
            count++;
          }
        }
        lumaSum[j * wide + i] = sum;
        lumaSq[j * wide + i] = square;
        lumaCount[j * wide + i] = count;
      }
    }
    // Box radius in chroma cells, 2..5, so the window spans 5..11 cells each way.
    int radius = Math.max(2, Math.min(5, (bandY + 1) / 2));
    int[] columnSum = workspace.columnSums;
    int[] columnSq = workspace.columnSquares;
    int[] columnCount = workspace.columnCounts;
    // Vertical running sums per column over rows top..bottom, plus a horizontal running sum over
    // columns left..right, give each box total in constant time per cell.
    Arrays.fill(columnSum, 0, wide, 0);
    Arrays.fill(columnSq, 0, wide, 0);
    Arrays.fill(columnCount, 0, wide, 0);
    int top = 0;
    int bottom = -1;
    for (int j = 0; j < high; j++) {
      // Rows enter as bottom reaches j + radius and leave once top passes j - radius, both clipped
      // to the box, so windows shrink at the edges and count holds the real pixel total.
      while (bottom < Math.min(high - 1, j + radius)) {
        bottom++;
        int off = bottom * wide;
        for (int i = 0; i < wide; i++) {
          columnSum[i] += lumaSum[off + i];
          columnSq[i] += lumaSq[off + i];
          columnCount[i] += lumaCount[off + i];
        }
      }
      while (top < Math.max(0, j - radius)) {
        int off = top * wide;
        for (int i = 0; i < wide; i++) {
          columnSum[i] -= lumaSum[off + i];
          columnSq[i] -= lumaSq[off + i];
          columnCount[i] -= lumaCount[off + i];
        }
        top++;
      }
      int yy = (ccy + j) * 2;
      int count = 0;
      int sum = 0;
      int square = 0;
      int left = 0;
      int right = -1;
      for (int i = 0; i < wide; i++) {
        while (right < Math.min(wide - 1, i + radius)) {
          sum += columnSum[++right];
          square += columnSq[right];
          count += columnCount[right];
        }
        while (left < Math.max(0, i - radius)) {
          sum -= columnSum[left];
          square -= columnSq[left];
          count -= columnCount[left];
          left++;
        }
        int chromaIndex = j * wide + i;
        int w = weightMap[chromaIndex];
        // The skip comes after the window updates, so the running sums stay in step with i.
        if (w == 0) {
          continue;
        }
        float reciprocal = INVERSE[count];
        float mean = sum * reciprocal;
        // Variance is E[x²] - mean², truncated and clamped to the gain table range; float rounding
        // can make it slightly negative.
        int variance = (int) (square * reciprocal - mean * mean);
        float[] gains = style.gain;
        if (variance < 0) {
          variance = 0;
        } else if (variance > 4095) {
          variance = 4095;
        }
        float tex = gains[variance];
        int xx = (ccx + i) * 2;
        for (int yu = 0; yu < 2; yu++) {
          if (yy + yu >= height) {
            break;
          }
          for (int xu = 0; xu < 2 && xx + xu < width; xu++) {
            int index = (yy + yu) * width + xx + xu;
            int original = y[index] & 0xff;
            int amountY = LIGHT[original] * w >> 8;
            if (amountY == 0) {
              continue;
            }
            // Keeps tex of the pixel's deviation from the unsmoothed window mean, e.g. mean 120,
            // original 130 and tex 0.3 give 123; the tone table then lifts that value.
            float local = mean + (original - mean) * tex;
            int smooth = local <= 0 ? 0 : local >= 255 ? 255 : (int) (local + 0.5f);
            smooth = table[smooth];
            // amountY·strength is at most 256·256, so >> 16 with +32768 rounding applies at most
            // the full difference, and the result stays between original and smooth.
            y[index] = (byte) (original + ((smooth - original) * amountY * strength + 32768 >> 16));
          }
        }
      }
    }

    if (wide > 0 && high > 0) {
      // This pass reuses columnSum for U totals and columnSq for V totals over a radius of max(2,
      // bandY/2) cells, averaging the saved cuMap/cvMap rather than the u and v being rewritten.
      int chromaRadius = Math.max(2, bandY / 2);
      Arrays.fill(columnSum, 0, wide, 0);
      Arrays.fill(columnSq, 0, wide, 0);
      top = 0;
      bottom = -1;
      for (int j = 0; j < high; j++) {
        while (bottom < Math.min(high - 1, j + chromaRadius)) {
          bottom++;
          int off = bottom * wide;
          for (int i = 0; i < wide; i++) {
            columnSum[i] += cuMap[off + i];
            columnSq[i] += cvMap[off + i];
          }
        }
        while (top < Math.max(0, j - chromaRadius)) {
          int off = top * wide;
          for (int i = 0; i < wide; i++) {
            columnSum[i] -= cuMap[off + i];
            columnSq[i] -= cvMap[off + i];
          }
          top++;
        }
        // Rows in the vertical window; count·span below is the cell total, at most 121.
        int count = bottom - top + 1;
        int cu = 0;
        int cv = 0;
        int left = 0;
        int right = -1;
        for (int i = 0; i < wide; i++) {
          while (right < Math.min(wide - 1, i + chromaRadius)) {
            cu += columnSum[++right];
            cv += columnSq[right];
          }
          while (left < Math.max(0, i - chromaRadius)) {
            cu -= columnSum[left];
            cv -= columnSq[left];
            left++;
          }
          int chromaIndex = j * wide + i;
          int w = weightMap[chromaIndex];
          // The tint mask gates lip and blush work, so cells without skin weight can still be
          // tinted.
          boolean lip = workspace.any(regions.tint, i, j);
          if (w == 0 && !lip) {
            continue;
          }
          int index = (ccy + j) * chromaW + ccx + i;
          int originalU = cuMap[chromaIndex];
          int originalV = cvMap[chromaIndex];
          float outU = originalU;
          float outV = originalV;
          if (w > 0) {
            // w·strength/65536 is 0..1; at full weight AUTO moves U 70% toward the local average
            // and adds cbShift 3.
            float pixelAmount = w * strength / 65536.0f;
            float span = right - left + 1;
            float avgU = cu * INVERSE[(int) (count * span)];
            float avgV = cv * INVERSE[(int) (count * span)];
            outU += ((avgU - outU) * style.even + style.cbShift) * pixelAmount;
            outV += ((avgV - outV) * style.even + style.crShift) * pixelAmount;
          }
          if (lip) {
            // A mask of 255 at full strength gives 255·256/65280 = 1 times style.lip, so AUTO
            // moves U 34% toward 118 and V toward 174; blush then applies on top of the lip
            // result.
            float lipAmount = workspace.sample(regions.lips, i, j) * style.lip
                * strength / 65280.0f;
            float blushAmount = workspace.sample(regions.blush, i, j) * style.blush
                * strength / 65280.0f;
            outU += (style.lipCb - outU) * lipAmount;
            outV += (style.lipCr - outV) * lipAmount;
            outU += (style.blushCb - outU) * blushAmount;
            outV += (style.blushCr - outV) * blushAmount;
          }
          // Values are rounded and clamped before narrowing to a byte.
          u[index] = (byte) clamp(Math.round(outU));
          v[index] = (byte) clamp(Math.round(outV));
        }
      }
    }


    // Remaps the masks onto the luma box, so from here fx, fy index luma pixels and the
    // chroma-grid mapping no longer holds.
    workspace.map(regions, width, height, startX, startY, endX, endY);
    int[] localMean = workspace.localMeans;
    Arrays.fill(columnSum, 0, wide, 0);
    Arrays.fill(columnCount, 0, wide, 0);
    top = 0;
    bottom = -1;
    // localMean is the mean luma of a 9×9 chroma-cell window. lumaSum and lumaCount were filled
    // before the smoothing pass wrote y, so it reflects the unsmoothed frame.
    for (int j = 0; j < high; j++) {
      while (bottom < Math.min(high - 1, j + 4)) {
        bottom++;
        int off = bottom * wide;
        for (int i = 0; i < wide; i++) {
          columnSum[i] += lumaSum[off + i];
          columnCount[i] += lumaCount[off + i];
        }
      }
      while (top < Math.max(0, j - 4)) {
        int off = top * wide;
        for (int i = 0; i < wide; i++) {
          columnSum[i] -= lumaSum[off + i];
          columnCount[i] -= lumaCount[off + i];
        }
        top++;
      }
      int sum = 0;
      int count = 0;
      int left = 0;
      int right = -1;
      for (int i = 0; i < wide; i++) {
        while (right < Math.min(wide - 1, i + 4)) {
          sum += columnSum[++right];
          count += columnCount[right];
        }
        while (left < Math.max(0, i - 4)) {
          sum -= columnSum[left];
          count -= columnCount[left];
          left++;
        }
        // Integer mean of the original luma over up to 9×9 cells, guarded against a zero count.
        localMean[j * wide + i] = sum / Math.max(1, count);
      }
    }
    for (int fy = 0; fy < endY - startY; fy++) {
      int rowOff = (fy + startY) * width + startX;
      // Chroma row of this luma row inside the box; because startY is even, it lines up with the
      // cell grid.
      int row = (((fy + startY) >> 1) - ccy) * wide;
      for (int fx = 0; fx < endX - startX; fx++) {
        if (!workspace.any(regions.features, fx, fy)) {
          continue;
        }
        int brow = workspace.sample(regions.brows, fx, fy);
        int eye = workspace.sample(regions.lashes, fx, fy);
        int mouth = workspace.sample(regions.lips, fx, fy);
        int light = workspace.sample(regions.highlight, fx, fy);
        int shadow = workspace.sample(regions.shade, fx, fy);
        int index = rowOff + fx;
        float value = y[index] & 0xff;
        // Base darkening factor is the lips mask times lipDepth, so a full mask with AUTO darkens
        // by 6% of value - 16.
        float edge = mouth * style.lipDepth / 255.0f;
        if (brow != 0 || eye != 0) {
          int cx = ((startX + fx) >> 1) - ccx;
          // Brows and lashes only darken pixels darker than their surroundings: contrast =
          // localMean - value - 5 is ramped by 14, giving nothing at value ≥ mean - 5 and the full
          // effect at value ≤ mean - 24 (19·14 ≥ 256).
          int contrast = localMean[row + cx] - (int) value - 5;
          int allowed = ramp(contrast, 14);
          // The stronger of brow and lash, each mask times its style strength, is scaled by
          // allowed/65280 and replaces the lip edge if it is larger.
          edge = Math.max(edge, Math.max(brow * style.brow, eye * style.lash) * allowed / 65280.0f);
        }
        // Darkening scales with value - 16, so pixels at 16 or below are untouched.
        float darken = Math.max(0.0f, value - 16.0f) * edge;
        // Highlight adds and shade subtracts up to style.highlight and style.shade levels at full
        // mask and strength, e.g. AUTO +12 and -9.
        y[index] = (byte) clamp(Math.round(value - darken * strength / 256.0f
            + (light * style.highlight - shadow * style.shade) / 255.0f * strength / 256.0f));
      }
    }
    // Hair runs last and re-maps the masks to its own box.
    hair(width, height, y, u, v, regions, strength, workspace, style);
  }

  /**
   * Tones hair inside its own chroma box: each near-grey cell under the hair mask has its four
   * luma pixels pulled toward HAIR_TONE and its chroma pulled toward 128. It calls map itself, so
   * it does not rely on the mapping apply left behind.
   */
  private static void hair(int width, int height, byte[] y, byte[] u, byte[] v,
                           WawuhFaceRegions regions, int strength, Workspace workspace,
                           Style style) {
    if (!regions.hasHair()) {
      return;
    }
    // Fixed-point style.hair in 1/1024 units; 0.75 gives 768.
    int weight = Math.round(style.hair * 1024.0f);
    int chromaW = (width + 1) / 2;
    int chromaH = (height + 1) / 2;
    // Hair bounds are in chroma cells, padded by one cell and clipped to the plane.
    int startX = Math.max(0, (int) Math.floor(regions.hairMinX * chromaW) - 1);
    int startY = Math.max(0, (int) Math.floor(regions.hairMinY * chromaH) - 1);
    int endX = Math.min(chromaW, (int) Math.ceil(regions.hairMaxX * chromaW) + 1);
    int endY = Math.min(chromaH, (int) Math.ceil(regions.hairMaxY * chromaH) + 1);
    if (endX - startX < 1 || endY - startY < 1) {
      return;
    }
    workspace.map(regions, chromaW, chromaH, startX, startY, endX, endY);
    for (int j = 0; j < endY - startY; j++) {
      for (int i = 0; i < endX - startX; i++) {
        if (!workspace.any(regions.hair, i, j)) {
          continue;
        }
        int hairValue = workspace.sample(regions.hair, i, j);
        int chromaIndex = (startY + j) * chromaW + startX + i;
        int uu = u[chromaIndex] & 0xff;
        int vv = v[chromaIndex] & 0xff;
        // neutral is full when |U-128| + |V-128| is 24 or less and zero at 40 or more, so
        // saturated cells are left alone.
        int neutral = ramp(40 - Math.abs(uu - 128) - Math.abs(vv - 128), 16);
        int value = (hairValue + (hairValue >> 7)) * neutral >> 8;
        value = value * strength >> 8;
        if (value == 0) {
          continue;
        }
        int surfaceSum = 0;
        int surfaceCount = 0;
        int xx = (startX + i) * 2;
        int yy = (startY + j) * 2;
        for (int yu = 0; yu < 2; yu++) {
          if (yy + yu >= height) {
            break;
          }
          for (int xu = 0; xu < 2 && xx + xu < width; xu++) {
            int index = (yy + yu) * width + xx + xu;
            int original = y[index] & 0xff;
            int strand = HAIR_LIGHT[original];
            // (value·strand >> 8)·weight over 2^18: at full mask, strength and strand with hair
            // 0.75 a pixel moves 75% toward HAIR_TONE, e.g. 128 + (-27·256·768 + 131072 >> 18) =
            // 108.
            int shifted = original + ((HAIR_TONE[original] - original) * (value * strand >> 8)
                * weight + 131072 >> 18);
            y[index] = (byte) shifted;
            surfaceSum += strand;
            surfaceCount++;
          }
        }
        // Chroma is desaturated by the cell's average strand weight, so brighter pixels lose less
        // colour; surfaceCount is at least 1 because the cell's first pixel lies inside the frame.
        // At full weight, 256·166/65536 moves U and V about 65% toward 128.
        int neutralValue = value * (surfaceSum / surfaceCount) >> 8;
        u[chromaIndex] = (byte) (uu + ((128 - uu) * neutralValue * 166 + 32768 >> 16));
        v[chromaIndex] = (byte) (vv + ((128 - vv) * neutralValue * 166 + 32768 >> 16));
      }
    }
  }

  /**
   * Displaces luminance pixels inside the forehead strip along the landmark axis, reading from a
   * cached copy of the surrounding region with bilinear sampling.
   */
  public static void forehead(int width, int height, byte[] y, float[] polygon, float amount) {
    if (width < 1 || height < 1 || y == null || y.length < width * height) {
      throw new IllegalArgumentException("Invalid video plane");
    }
    // polygon holds four normalised points: point 0 is the centre, point 1 ends the axis, and the
    // vector from point 2 to point 3, scaled by 0.6, sets the half width. Any other length, or a
    // non-positive or NaN amount, leaves y unchanged.
    if (polygon == null || polygon.length != 8 || !(amount > 0f)) {
      return;
    }
    float cx = polygon[0] * width;
    float cy = polygon[1] * height;
    float axisX = (polygon[2] - polygon[0]) * width;
    float axisY = (polygon[3] - polygon[1]) * height;
    float lengthSquared = axisX * axisX + axisY * axisY;
    float major = (float) Math.sqrt(lengthSquared);
    float normalX = (polygon[6] - polygon[4]) * width * 0.6f;
    float normalY = (polygon[7] - polygon[5]) * height * 0.6f;
    float minor = (float) Math.sqrt(normalX * normalX + normalY * normalY);
    // Strips under 2 pixels long or wide are skipped, which also keeps the divisions by major and
    // minor away from zero.
    if (major < 2f || minor < 2f) {
      return;
    }
    // Unit vector perpendicular to the axis.
    float uxNormal = axisY / major;
    float uyNormal = -axisX / major;
    // Peak displacement is 11% of the axis length at amount 1 or above.
    float force = Math.min(1.0f, amount) * 0.11f;
    float minXFloat = Float.MAX_VALUE, maxXFloat = -Float.MAX_VALUE;
    float minYFloat = Float.MAX_VALUE, maxYFloat = -Float.MAX_VALUE;
    // Bounding box of the strip's four corners, at -0.45 and 0.85 axis lengths along and ±minor
    // across.
    for (float t : new float[] {-0.45f, 0.85f}) {
      for (int side : new int[] {-1, 1}) {
        float x0 = cx + axisX * t + side * uxNormal * minor;
        float y0 = cy + axisY * t + side * uyNormal * minor;
        minXFloat = Math.min(minXFloat, x0); maxXFloat = Math.max(maxXFloat, x0);
        minYFloat = Math.min(minYFloat, y0); maxYFloat = Math.max(maxYFloat, y0);
      }
    }
    // Padding by the largest displacement (force times the longest axis component) plus 2 keeps
    // source samples inside the cached tile.
    int pad = (int) Math.ceil(Math.max(Math.abs(axisX), Math.abs(axisY)) * force) + 2;
    int minX = Math.max(0, (int) Math.floor(minXFloat) - pad);
    int minY = Math.max(0, (int) Math.floor(minYFloat) - pad);
    int maxX = Math.min(width, (int) Math.ceil(maxXFloat) + pad);
    int maxY = Math.min(height, (int) Math.ceil(maxYFloat) + pad);
    int boundsWidth = maxX - minX;
    int boundsHeight = maxY - minY;
    if (boundsWidth < 2 || boundsHeight < 2) {
      return;
    }

    // The tile only grows and holds a copy of the original luma, so pixels warped earlier in the
    // loop are never read back as sources.
    Workspace workspace = WORKSPACE.get();
    if (workspace.warp.length < boundsWidth * boundsHeight) {
      workspace.warp = new byte[boundsWidth * boundsHeight];
    }
    byte[] tile = workspace.warp;
    for (int row = 0; row < boundsHeight; row++) {
      System.arraycopy(
          y,
          (minY + row) * width + minX,
          tile,
          row * boundsWidth,
          boundsWidth);
    }

    // Only pixels in the unpadded box can lie inside the strip.
    int x0 = Math.max(minX, (int) Math.floor(minXFloat));
    int y0 = Math.max(minY, (int) Math.floor(minYFloat));
    int x1 = Math.min(maxX, (int) Math.ceil(maxXFloat));
    int y1 = Math.min(maxY, (int) Math.ceil(maxYFloat));
    for (int yy = y0; yy < y1; yy++) {
      for (int xx = x0; xx < x1; xx++) {
        float dx = xx - cx;
        float dy = yy - cy;
        // Position along the axis, normalised so the strip from -0.45 to 0.85 spans 0..1.
        float t = ((dx * axisX + dy * axisY) / lengthSquared + 0.45f) / 1.30f;
        float normal = (dx * uxNormal + dy * uyNormal) / minor;
        if (t <= 0f || t >= 1f || Math.abs(normal) >= 1f) continue;
        // bulge is 1 at the strip middle and 0 at both ends, and edge is 1 on the axis and 0 at
        // ±minor; squaring both fades displacement smoothly to zero at the border, leaving no
        // seam.
        float bulge = 4f * t * (1f - t);
        float edge = 1f - normal * normal;
        float displacement = force * bulge * bulge * edge * edge;
        // Each pixel reads from back along the axis; at the middle, on the axis, with amount 1 and
        // a 100-pixel axis that is 11 pixels back, so content shifts forward. Sources are clamped
        // to the tile.
        float sourceX = Math.max(0.0f, Math.min(boundsWidth - 1, xx - axisX * displacement - minX));
        float sourceY = Math.max(0.0f, Math.min(boundsHeight - 1, yy - axisY * displacement - minY));
        int sx0 = (int) sourceX;
        int sy0 = (int) sourceY;
        int sx1 = Math.min(boundsWidth - 1, sx0 + 1);
        int sy1 = Math.min(boundsHeight - 1, sy0 + 1);
        float fx = sourceX - sx0;
        float fy = sourceY - sy0;
        // Bilinear blend of four neighbours; sx1 and sy1 are clamped so the last row and column
        // sample themselves.
        float top = (tile[sy0 * boundsWidth + sx0] & 255) * (1f - fx)
            + (tile[sy0 * boundsWidth + sx1] & 255) * fx;
        float bottom = (tile[sy1 * boundsWidth + sx0] & 255) * (1f - fx)
            + (tile[sy1 * boundsWidth + sx1] & 255) * fx;
        y[yy * width + xx] = (byte) Math.round(top * (1f - fy) + bottom * fy);
      }
    }
  }

  /**
   * Per-thread scratch state whose buffers grow but never shrink and keep stale data, so each pass
   * fills what it reads. map stores per-column and per-row mask lookups that any and sample rely
   * on until the next map call.
   */
  private static final class Workspace {
    int[] lumaSums = new int[0];
    int[] weight = new int[0];
    int[] cu = new int[0];
    int[] cv = new int[0];
    int[] columnSums = new int[0];
    int[] columnSquares = new int[0];
    int[] columnCounts = new int[0];
    int[] lumaSquares = new int[0];
    int[] lumaCounts = new int[0];
    int[] localMeans = new int[0];
    int[] x0 = new int[0];
    int[] x1 = new int[0];
    int[] wx = new int[0];
    int[] y0 = new int[0];
    int[] y1 = new int[0];
    int[] wy = new int[0];
    byte[] warp = new byte[0];
    final int[] tone = new int[256];

    /**
     * Reuses the array when it is long enough; otherwise it returns a new zeroed one, and old
     * contents are not carried over.
     */
    int[] ints(int[] values, int length) {
      return values.length < length ? new int[length] : values;
    }
    void prepare(int values, int columnCount) {
      lumaSums = ints(lumaSums, values);
      weight = ints(weight, values);
      cu = ints(cu, values);
      cv = ints(cv, values);
      lumaSquares = ints(lumaSquares, values);
      lumaCounts = ints(lumaCounts, values);
      localMeans = ints(localMeans, values);
      columnSums = ints(columnSums, columnCount);
      columnSquares = ints(columnSquares, columnCount);
      columnCounts = ints(columnCounts, columnCount);
    }
    /**
     * For output column i, the mask position is ((startX + i + 0.5)/width - offsetX)·regions.width
     * - 0.5, so taps are centre-aligned; x0/x1 are the neighbouring mask columns, clamped, and wx
     * is the fraction in 1/256. Rows work the same way but store y0/y1 premultiplied by
     * regions.width as row offsets.
     */
    void map(WawuhFaceRegions regions, int width, int height, int startX, int startY, int endX,
             int endY) {
      int wide = endX - startX;
      int high = endY - startY;
      x0 = ints(x0, wide);
      x1 = ints(x1, wide);
      wx = ints(wx, wide);
      y0 = ints(y0, high);
      y1 = ints(y1, high);
      wy = ints(wy, high);
      for (int i = 0; i < wide; i++) {
        float sx = ((startX + i + 0.5f) / width - regions.offsetX) * regions.width - 0.5f;
        int ix = (int) Math.floor(sx);
        wx[i] = Math.max(0, Math.min(256, Math.round((sx - ix) * 256.0f)));
        x0[i] = Math.max(0, Math.min(regions.width - 1, ix));
        x1[i] = Math.max(0, Math.min(regions.width - 1, ix + 1));
      }
      for (int i = 0; i < high; i++) {
        float sy = ((startY + i + 0.5f) / height - regions.offsetY) * regions.height - 0.5f;
        int iy = (int) Math.floor(sy);
        wy[i] = Math.max(0, Math.min(256, Math.round((sy - iy) * 256.0f)));
        y0[i] = Math.max(0, Math.min(regions.height - 1, iy)) * regions.width;
        y1[i] = Math.max(0, Math.min(regions.height - 1, iy + 1)) * regions.width;
      }
    }
    /**
     * True if any of the four bilinear taps is non-zero; when it is false, sample would return 0.
     */
    boolean any(byte[] mask, int x, int y) {
      return mask[y0[y] + x0[x]] != 0 | mask[y0[y] + x1[x]] != 0
          | mask[y1[y] + x0[x]] != 0 | mask[y1[y] + x1[x]] != 0;
    }
    /**
     * Bilinear mask value 0..255: the per-axis weights in 1/256 multiply to 65536 in total, and
     * +32768 rounds the result.
     */
    int sample(byte[] mask, int x, int y) {
      int top = (mask[y0[y] + x0[x]] & 255) * (256 - wx[x]) + (mask[y0[y] + x1[x]] & 255)
          * wx[x];
      int bottom = (mask[y1[y] + x0[x]] & 255) * (256 - wx[x]) + (mask[y1[y] + x1[x]] & 255)
          * wx[x];
      return (top * (256 - wy[y]) + bottom * wy[y] + 32768) >> 16;
    }
  }


  /**
   * Skin likelihood from chroma: score is the distance inside the box U 70..142, V 122..188,
   * ramped by 32 so 8 levels inside gives the full effect; e.g. U 74 with V well inside gives 4·32
   * = 128.
   */
  private static int skinChroma(int u, int v) {
    int score = Math.min(Math.min(u - 70, 142 - u), Math.min(v - 122, 188 - v));
    return ramp(score, 32);
  }

  /**
   * Scales value and clamps it to 0..256, the fixed-point unit weight used throughout.
   */
  private static int ramp(int value, int multiplier) {
    value *= multiplier;
    if (value < 0) {
      return 0;
    }
    return value > 256 ? 256 : value;
  }

  /**
   * Clamps to a byte level, 0..255.
   */
  private static int clamp(int value) {
    if (value < 0) {
      return 0;
    }
    return value > 255 ? 255 : value;
  }
}
