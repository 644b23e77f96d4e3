/*
 * Applies image effects to I420 frames held as separate Y, U and V byte planes: a bilinear bulge
 * warp, ARGB overlay blending, and replacement of the background behind a person mask. Every
 * method assumes chroma planes of (width+1)/2 by (height+1)/2 samples, each covering a 2x2 block
 * of luma. Background replacement relies on a caller-owned Backgrounds cache. That cache holds
 * either a generated scene, rebuilt only when kind, size or rotation changes, or a quarter-size
 * box-blurred copy of the current frame, rebuilt on every call. Bulge reuses a per-thread scratch
 * array, so repeated calls allocate only when a region needs more bytes.
 */
package com.fenmenix.wawuh;

import java.util.Random;

public final class WawuhFx {
    // Per-thread scratch copy of the region being bulged.
    private static final ThreadLocal<byte[]> TEMP = ThreadLocal.withInitial(() -> new byte[0]);
    private WawuhFx() {}
    // Magnifies a circular area of one plane around (cx, cy).
    public static void bulge(int width, int height, byte[] plane, float cx, float cy, float size, float strength) {
        // A size below 2 or a strength that is not positive does nothing; NaN strength also
        // returns, because !(NaN > 0) is true.
        if (size < 2f || !(strength > 0)) return;
        // Bounding box of the circle clipped to the plane, with x1 and y1 exclusive; the +1 after
        // ceil keeps the rightmost and bottom touched pixels.
        int x0 = Math.max(0, (int) Math.floor(cx - size));
        int x1 = Math.min(width, (int) Math.ceil(cx + size) + 1);
        int y0 = Math.max(0, (int) Math.floor(cy - size));
        int y1 = Math.min(height, (int) Math.ceil(cy + size) + 1);
        int w = x1 - x0;
        int h = y1 - y0;
        // Covers a circle lying wholly outside the plane, where w or h becomes zero or negative,
        // and also slivers too thin to interpolate.
        if (w < 2 || h < 2) return;
        int needed = w * h;
        byte[] area = TEMP.get();
        if (area.length < needed) TEMP.set(area = new byte[needed]);
        // The region is copied first so every sample reads original pixels while the plane is
        // overwritten in place; without the copy, later pixels would sample already warped ones.
        for (int y = 0; y < h; y++) {
            System.arraycopy(plane, (y0 + y) * width + x0, area, y * w, w);
        }
        float radiusSquared = size * size;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                float dx = x - cx;
                float dy = y - cy;
                float distanceSquared = dx * dx + dy * dy;
                if (distanceSquared >= radiusSquared) continue;
                // Scales the offset from the centre: 1 - strength at the centre, rising to 1 at
                // the rim. For example, strength 0.5 at half the radius gives d²/r² = 0.25 and
                // factor 1 - 0.75 * 0.5 = 0.625, so the pixel samples from 62.5% of its distance
                // and the middle looks enlarged.
                float factor = 1f - (1f - distanceSquared / radiusSquared) * strength;
                // Source position is made relative to the copied area and clamped to it, so
                // samples never leave the scratch region.
                float sourceX = Math.max(0, Math.min(w - 1, cx + dx * factor - x0));
                float sourceY = Math.max(0, Math.min(h - 1, cy + dy * factor - y0));
                int left = (int) sourceX, top = (int) sourceY;
                // On the last row or column the neighbour clamps to the pixel itself, and the
                // bilinear weight then has no effect.
                int right = Math.min(w - 1, left + 1), bottom = Math.min(h - 1, top + 1);
                float fx = sourceX - left, fy = sourceY - top;
                float a = (area[top * w + left] & 255) * (1f - fx) + (area[top * w + right] & 255) * fx;
                float b = (area[bottom * w + left] & 255) * (1f - fx) + (area[bottom * w + right] & 255) * fx;
                // Bilinear mix of the four neighbours: first along x into a and b, then along y.
                plane[y * width + x] = (byte) Math.round(a * (1f - fy) + b * fy);
            }
        }
    }
    /**
     * Warps all three planes. Chroma planes are half resolution, so the centre and size are halved
     * while strength stays the same; a 641-pixel-wide frame gives 321 chroma columns.
     */
    public static void bulge(int width, int height, byte[] y, byte[] u, byte[] v, float cx, float cy, float size, float strength) {
        bulge(width, height, y, cx, cy, size, strength);
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        bulge(chromaWidth, chromaHeight, u, cx / 2f, cy / 2f, size / 2f, strength);
        bulge(chromaWidth, chromaHeight, v, cx / 2f, cy / 2f, size / 2f, strength);
    }
    // Alpha-blends an ARGB overlay of size w x h at (ox, oy) into an I420 frame.
    public static void blend(int[] argb, int w, int h, int ox, int oy,
            int width, int height, byte[] y, byte[] u, byte[] v) {
        int chromaWidth = (width + 1) / 2;
        // Overlay rectangle clipped to the frame, with x1 and y1 exclusive; a negative ox or oy
        // simply skips overlay pixels that fall off the frame.
        int x0 = Math.max(0, ox);
        int x1 = Math.min(width, ox + w);
        int y0 = Math.max(0, oy);
        int y1 = Math.min(height, oy + h);
        for (int cy = y0; cy < y1; cy++)
            for (int cx = x0; cx < x1; cx++) {
                // The overlay is indexed in its own coordinates, row stride w, by subtracting the
                // offset.
                int pixel = argb[(cy - oy) * w + cx - ox];
                int alpha = pixel >>> 24;
                if (alpha == 0) continue;
                int index = cy * width + cx;
                // Integer BT.601 studio-range luma with weights over 256 plus 16: white
                // (255,255,255) gives (255*220 + 128) >> 8 = 219, then 235.
                int yy = (((pixel >> 16 & 255) * 66 + (pixel >> 8 & 255) * 129 +
                        (pixel & 255) * 25 + 128 >> 8) + 16);
                // Weights are alpha/255 with +127 for rounding, so alpha 255 writes the overlay
                // luma and small alphas move the pixel only slightly.
                y[index] = (byte) clamp(((y[index] & 255) * (255 - alpha) +
                        yy * alpha + 127) / 255);
            }
        // (y1 + 1) >> 1 rounds up, so chroma cells only half covered by the clipped region are
        // included.
        for (int ey = y0 >> 1; ey < (y1 + 1 >> 1); ey++)
            for (int ex = x0 >> 1; ex < (x1 + 1 >> 1); ex++) {
                int alphaSum = 0;
                int uSum = 0;
                int vSum = 0;
                // Each chroma cell gathers its 2x2 luma block and weights each overlay pixel's U
                // and V by its alpha; pixels outside the overlay or the frame, and transparent
                // pixels, add nothing.
                for (int dy = 0; dy < 2; dy++)
                    for (int dx = 0; dx < 2; dx++) {
                        int sx = ex * 2 + dx;
                        int localX = sx - ox;
                        int sy = ey * 2 + dy;
                        int localY = sy - oy;
                        if (localX < 0 || localY < 0 || localX >= w || localY >= h ||
                                sx >= width || sy >= height) continue;
                        int pixel = argb[localY * w + localX];
                        int alpha = pixel >>> 24;
                        if (alpha == 0) continue;
                        int red = pixel >> 16 & 255;
                        int green = pixel >> 8 & 255;
                        int blue = pixel & 255;
                        alphaSum += alpha;
                        uSum += alpha * (((red * -38 - green * 74 + blue * 112 + 128) >> 8) + 128);
                        vSum += alpha * (((red * 112 - green * 94 - blue * 18 + 128) >> 8) + 128);
                    }
                if (alphaSum == 0) continue;
                int index = ey * chromaWidth + ex;
                // Alpha is averaged over all four positions, so a cell with one opaque pixel gets
                // 255/4 = 63 coverage. uSum/alphaSum is the alpha-weighted mean overlay colour.
                int alpha = Math.min(255, alphaSum / 4);
                int uu = u[index] & 255;
                int vv = v[index] & 255;
                u[index] = (byte) clamp((uu * (255 - alpha) +
                        (uSum / alphaSum) * alpha + 127) / 255);
                v[index] = (byte) clamp((vv * (255 - alpha) +
                        (vSum / alphaSum) * alpha + 127) / 255);
            }
    }
    /**
     * Uses the same BT.601 integer coefficients as blend and returns Y, U, V unclamped; callers
     * clamp them.
     */
    private static int[] yuv(int r, int g, int b) {
        return new int[]{(r * 66 + g * 129 + b * 25 + 128 >> 8) + 16,
                (r * -38 - g * 74 + b * 112 + 128 >> 8) + 128,
                (r * 112 - g * 94 - b * 18 + 128 >> 8) + 128};
    }
    /**
     * Linear interpolation rounded to int: amount 0 gives a, and 1 gives b.
     */
    private static int mix(int a, int b, float amount) {
        return Math.round(a + (b - a) * amount);
    }
    /**
     * Computes an RGB colour for one point, given in normalized coordinates, as a gradient chosen
     * by kind; any unmatched kind falls to the dark default gradient.
     */
    private static int[] scene(String kind, float nx, float ny, float[][] stars) {
        int red, green, blue;
        switch (kind) {
            case "senja":
                if (ny < .55f) {
                    float g = ny / .55f;
                    red = mix(255, 255, g);
                    green = mix(150, 96, g);
                    blue = mix(92, 122, g);
                } else {
                    float g = (ny - .55f) / .45f;
                    red = mix(255, 70, g);
                    green = mix(96, 34, g);
                    blue = mix(122, 96, g);
                }
                float dx = nx - .5f;
                float dy = ny - .52f;
                // The vertical distance is weighted by 1.6, which flattens the disc. Blending
                // reaches full strength at d <= 0.15, because (0.2 - d) / 0.05 hits 1 there, and
                // fades to nothing at 0.2.
                float d = (float) Math.sqrt(dx * dx + dy * dy * 1.6f);
                if (d < .2f) {
                    float b = Math.min(1, (.2f - d) / .05f);
                    red = mix(red, 255, b);
                    green = mix(green, 214, b);
                    blue = mix(blue, 150, b);
                }
                break;
            case "pantai":
                if (ny < .5f) {
                    float g = ny / .5f;
                    red = mix(96, 200, g);
                    green = mix(178, 232, g);
                    blue = mix(250, 255, g);
                } else if (ny < .72f) {
                    float g = (ny - .5f) / .22f;
                    red = mix(30, 80, g);
                    green = mix(140, 190, g);
                    blue = mix(200, 210, g);
                } else {
                    float g = (ny - .72f) / .28f;
                    red = mix(240, 222, g);
                    green = mix(220, 190, g);
                    blue = mix(170, 140, g);
                }
                break;
            case "neon":
                // Diagonal gradient along nx + ny, clamped so the corners stay within 0..1.
                float g = Math.max(0, Math.min(1, (nx + ny) * .5f));
                red = mix(70, 230, g);
                green = mix(14, 40, g);
                blue = mix(120, 170, g);
                break;
            default:
                // Uses ny directly as the blend amount, running from top to bottom.
                red = mix(12, 46, ny);
                green = mix(18, 20, ny);
                blue = mix(52, 78, ny);
        }
        // Each star is {x, y, radius, r, g, b}. The blend holds at 0.55 within 65% of the radius,
        // where (r - d) / (0.35r) reaches 1, and falls to 0 at the edge.
        if (stars != null)
            for (float[] star : stars) {
                float dx = nx - star[0];
                float dy = ny - star[1];
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                if (d < star[2]) {
                    float b = Math.min(1f, (star[2] - d) / (star[2] * .35f)) * .55f;
                    red = mix(red, (int) star[3], b);
                    green = mix(green, (int) star[4], b);
                    blue = mix(blue, (int) star[5], b);
                }
            }
        return new int[]{red, green, blue};
    }
    /**
     * Reusable buffers owned by the caller; y, u and v hold the rendered scene and are
     * package-visible.
     */
    public static final class Backgrounds {
        /**
         * Stays null until the first render, so the first prepare call always draws.
         */
        private String key;
        byte[] y = new byte[0];
        byte[] u = new byte[0];
        byte[] v = new byte[0];
        /**
         * Quarter-size blurred luma and chroma for the blur kind; tmp is the scratch plane for
         * boxBlur.
         */
        private byte[] small = new byte[0];
        private byte[] smallU = new byte[0];
        private byte[] smallV = new byte[0];
        private byte[] tmp = new byte[0];
    }
    // Renders a generated scene into the cache; skipped while kind, size and rotation are unchanged.
    private static void prepare(Backgrounds cache, String kind, int width, int height, int externalRotation) {
        // For example "malam640x480@90"; a match means the planes already hold this exact scene.
        String key = kind + width + "x" + height + "@" + externalRotation;
        if (key.equals(cache.key)) return;
        int cw = (width + 1) / 2;
        int ch = (height + 1) / 2;
        // Buffers only grow; a smaller frame reuses larger arrays and indexes them with its own
        // width.
        if (cache.y.length < width * height) cache.y = new byte[width * height];
        if (cache.u.length < cw * ch) {
            cache.u = new byte[cw * ch];
            cache.v = new byte[cw * ch];
        }
        float[][] stars = null;
        // Fixed seed 7 yields the same 18 stars on every rebuild. Star y is kept within the top
        // 90%, the radius ranges from 0.03 to 0.09, and colours cycle through the palette by i %
        // 3.
        if (kind.equals("malam") || kind.equals("neon")) {
            Random rng = new Random(7);
            stars = new float[18][];
            for (int i = 0; i < stars.length; i++) {
                int[][] palette = kind.equals("malam") ?
                        new int[][]{{255, 200, 120}, {255, 150, 90}, {140, 180, 255}} :
                        new int[][]{{255, 90, 200}, {120, 220, 255}, {255, 220, 120}};
                int[] color = palette[i % 3];
                stars[i] = new float[]{rng.nextFloat(), rng.nextFloat() * .9f,
                        .03f + rng.nextFloat() * .06f, color[0], color[1], color[2]};
            }
        }
        // Inverts the external rotation: 90 becomes 270, and % 360 keeps 0 at 0 rather than 360.
        int sourceRotation = (360 - externalRotation) % 360;
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                float[] point = WawuhFaceRegions.rawPoint((x + .5f) / width, (y + .5f) / height, sourceRotation);
                int[] rgb = scene(kind, point[0], point[1], stars);
                int[] value = yuv(rgb[0], rgb[1], rgb[2]);
                cache.y[y * width + x] = (byte) clamp(value[0]);
                // Chroma takes the top-left pixel of each 2x2 block rather than an average.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int index = (y >> 1) * cw + (x >> 1);
                    cache.u[index] = (byte) clamp(value[1]);
                    cache.v[index] = (byte) clamp(value[2]);
                }
            }
        // The key is stored only after the full render, so an exception part-way leaves the next
        // call to redraw.
        cache.key = key;
    }
    // Two passes of a separable sliding-window box blur; the result ends up in source.
    private static void boxBlur(byte[] source, byte[] scratch, int width, int height, int radius) {
        // Each pass blurs rows from source into scratch, then columns from scratch back into
        // source; scratch must hold at least width * height bytes.
        for (int pass = 0; pass < 2; pass++) {
            for (int y = 0; y < height; y++) {
                int sum = 0;
                // right is the last index added and left is the first index still inside the
                // window. The divisor is the current window length, so edge pixels average fewer
                // samples instead of padding. With radius 3, an interior window holds 7 pixels.
                int right = -1;
                int left = 0;
                for (int x = 0; x < width; x++) {
                    int newRight = Math.min(width - 1, x + radius);
                    while (right < newRight) sum += source[y * width + (++right)] & 255;
                    int oldLeft = Math.max(0, x - radius);
                    while (left < oldLeft) sum -= source[y * width + (left++)] & 255;
                    scratch[y * width + x] = (byte) (sum / (right - left + 1));
                }
            }
            for (int x = 0; x < width; x++) {
                int sum = 0;
                int bottom = -1;
                int top = 0;
                for (int y = 0; y < height; y++) {
                    int newBottom = Math.min(height - 1, y + radius);
                    while (bottom < newBottom) sum += scratch[(++bottom) * width + x] & 255;
                    int oldTop = Math.max(0, y - radius);
                    while (top < oldTop) sum -= scratch[(top++) * width + x] & 255;
                    source[y * width + x] = (byte) (sum / (bottom - top + 1));
                }
            }
        }
    }
    private static void prepareBlur(Backgrounds cache, int width, int height,
            byte[] y, byte[] u, byte[] v) {
        // Quarter-size grids, at least 1x1; 640x480 gives 160x120 luma and 80x60 chroma. Buffers
        // only grow.
        int sw = Math.max(1, width / 4);
        int sh = Math.max(1, height / 4);
        int cw = (width + 1) / 2;
        int ch = (height + 1) / 2;
        int scw = Math.max(1, cw / 4);
        int sch = Math.max(1, ch / 4);
        if (cache.small.length < sw * sh) cache.small = new byte[sw * sh];
        if (cache.smallU.length < scw * sch) {
            cache.smallU = new byte[scw * sch];
            cache.smallV = new byte[scw * sch];
        }
        // One tmp serves all three blurs; its luma size is never smaller than the chroma grid for
        // positive widths and heights.
        if (cache.tmp.length < sw * sh) cache.tmp = new byte[sw * sh];
        // Must run before background writes into y, u and v, since it reads the unmodified frame.
        down(y, width, height, cache.small, sw, sh);
        down(u, cw, ch, cache.smallU, scw, sch);
        down(v, cw, ch, cache.smallV, scw, sch);
        boxBlur(cache.small, cache.tmp, sw, sh, 3);
        boxBlur(cache.smallU, cache.tmp, scw, sch, 2);
        boxBlur(cache.smallV, cache.tmp, scw, sch, 2);
    }
    /**
     * Area-averaging resize: each target cell averages its block of source pixels. Scaling 10
     * columns to 4 gives blocks [0,2), [2,5), [5,7) and [7,10). The max(.. + 1) keeps at least one
     * sample, so count is never zero even when enlarging.
     */
    private static void down(byte[] source, int width, int height, byte[] target, int tw, int th) {
        for (int y = 0; y < th; y++)
            for (int x = 0; x < tw; x++) {
                int y0 = y * height / th;
                int y1 = Math.max(y0 + 1, (y + 1) * height / th);
                int x0 = x * width / tw;
                int x1 = Math.max(x0 + 1, (x + 1) * width / tw);
                int sum = 0;
                int count = 0;
                for (int sy = y0; sy < y1; sy++)
                    for (int sx = x0; sx < x1; sx++) {
                        sum += source[sy * width + sx] & 255;
                        count++;
                    }
                target[y * tw + x] = (byte) (sum / count);
            }
    }
    /**
     * Bilinear sample at a normalized point; -0.5 aligns it with pixel centres, and clamping
     * repeats the edge pixels beyond the grid.
     */
    private static int up(byte[] source, int width, int height, float nx, float ny) {
        float x = Math.max(0, Math.min(width - 1, nx * width - .5f));
        float y = Math.max(0, Math.min(height - 1, ny * height - .5f));
        int left = (int) x, top = (int) y;
        int right = Math.min(width - 1, left + 1), bottom = Math.min(height - 1, top + 1);
        float fx = x - left, fy = y - top;
        float a = (source[top * width + left] & 255) * (1 - fx) + (source[top * width + right] & 255) * fx;
        float b = (source[bottom * width + left] & 255) * (1 - fx) + (source[bottom * width + right] & 255) * fx;
        return Math.round(a * (1 - fy) + b * fy);
    }
    // Replaces everything outside the person mask with the chosen background.
    public static void background(int width, int height, byte[] y, byte[] u, byte[] v,
            byte[] alpha, int aw, int ah, float minX, float minY,
            String kind, int rotation, float strength, Backgrounds cache) {
        // Nothing happens without a mask or kind, or when strength is not positive, NaN included.
        if (alpha == null || kind == null || !(strength > 0)) return;
        int cw = (width + 1) / 2;
        int ch = (height + 1) / 2;
        // Strength is capped at 1 and turned into a 0..256 fixed-point weight; 0.5 gives 128.
        int maximum = Math.round(Math.min(1, strength) * 256);
        // "blur" uses the blurred frame, "studio" darkens and desaturates the frame itself, and
        // any other kind renders a scene through prepare.
        boolean blur = kind.equals("blur");
        boolean plain = kind.equals("studio");
        if (blur) prepareBlur(cache, width, height, y, u, v);
        else if (!plain) prepare(cache, kind, width, height, rotation);
        int sw = Math.max(1, width / 4);
        int sh = Math.max(1, height / 4);
        int scw = Math.max(1, cw / 4);
        int sch = Math.max(1, ch / 4);
        // Iterates chroma cells, so the mask is sampled once per 2x2 luma block and shared by its
        // four luma pixels.
        for (int py = 0; py < ch; py++)
            for (int px = 0; px < cw; px++) {
                float nx = (px + .5f) / cw;
                float ny = (py + .5f) / ch;
                // The mask is placed at offset minX, minY in normalized frame space, scaled by its
                // size and clamped, so points past its edges reuse edge values.
                float maskX = Math.max(0, Math.min(aw - 1, (nx - minX) * aw - .5f));
                float maskY = Math.max(0, Math.min(ah - 1, (ny - minY) * ah - .5f));
                int x0 = (int) maskX, y0 = (int) maskY;
                int x1 = Math.min(aw - 1, x0 + 1), y1 = Math.min(ah - 1, y0 + 1);
                float fx = maskX - x0, fy = maskY - y0;
                float top = (alpha[y0 * aw + x0] & 255) * (1 - fx) +
                        (alpha[y0 * aw + x1] & 255) * fx;
                float bottom = (alpha[y1 * aw + x0] & 255) * (1 - fx) +
                        (alpha[y1 * aw + x1] & 255) * fx;
                // A mask value of 255 means person. Mask 0 at strength 1 gives a backgroundAlpha of
                // 256, all background. Mask 255 gives 0, which is skipped.
                int backgroundAlpha = Math.round((255 - (top * (1 - fy) + bottom * fy)) * maximum / 255);
                if (backgroundAlpha <= 0) continue;
                int chromaIndex = py * cw + px;
                int backgroundU;
                int backgroundV;
                if (blur) {
                    backgroundU = up(cache.smallU, scw, sch, nx, ny);
                    backgroundV = up(cache.smallV, scw, sch, nx, ny);
                } else if (plain) {
                    // Studio keeps 30% of the chroma distance from neutral 128: a U of 200 becomes
                    // 128 + 72 * 3 / 10 = 149.
                    backgroundU = 128 + (((u[chromaIndex] & 255) - 128) * 3 / 10);
                    backgroundV = 128 + (((v[chromaIndex] & 255) - 128) * 3 / 10);
                } else {
                    backgroundU = cache.u[chromaIndex] & 255;
                    backgroundV = cache.v[chromaIndex] & 255;
                }
                // Weights add up to 256 and are shifted by 8 with +128 rounding, so
                // backgroundAlpha 256 replaces the pixel completely.
                int inverse = 256 - backgroundAlpha;
                u[chromaIndex] = (byte) clamp(((u[chromaIndex] & 255) * inverse +
                        backgroundU * backgroundAlpha + 128) >> 8);
                v[chromaIndex] = (byte) clamp(((v[chromaIndex] & 255) * inverse +
                        backgroundV * backgroundAlpha + 128) >> 8);
                for (int dy = 0; dy < 2; dy++)
                    for (int dx = 0; dx < 2; dx++) {
                        int lx = px * 2 + dx;
                        int ly = py * 2 + dy;
                        // With odd dimensions, the last chroma row or column covers only one luma
                        // row or column.
                        if (lx >= width || ly >= height) continue;
                        int lumaIndex = ly * width + lx;
                        int personY = y[lumaIndex] & 255;
                        int backgroundY;
                        // Blur samples the small luma at this pixel's own centre, and studio uses
                        // 8 + 45% of the original, so 200 becomes 98; scenes read the cached
                        // plane.
                        if (blur)
                            backgroundY = up(cache.small, sw, sh,
                                    (lx + .5f) / width, (ly + .5f) / height);
                        else if (plain) backgroundY = 8 + personY * 45 / 100;
                        else backgroundY = cache.y[lumaIndex] & 255;
                        y[lumaIndex] = (byte) clamp((personY * inverse +
                                backgroundY * backgroundAlpha + 128) >> 8);
                    }
            }
    }
    private static int clamp(int value) {
        // Keeps arithmetic results inside the 0..255 byte range.
        return value < 0 ? 0 : Math.min(value, 255);
    }
}
