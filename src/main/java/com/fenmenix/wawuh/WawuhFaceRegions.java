/*
 * Rasterizes normalized polygons into small per-layer alpha masks and summarizes the result for
 * placement. Callers feed a Builder polygons per layer, plus optional anchor and forehead point
 * lists, then call build. build fills each layer, cuts and softens the masks in a fixed order, and
 * hands the arrays to the private constructor. That constructor merges layers into features and
 * tint masks and measures the skin centroid and the face and hair bounding boxes in 0..1 units.
 * shifted makes translated copies that share every mask array, while index and rawPoint map
 * between target pixels, mask cells and rotated coordinates.
 */
package com.fenmenix.wawuh;

import java.util.ArrayList;
import java.util.List;

public final class WawuhFaceRegions {
    /**
     * Layer indices into the array build fills; EYE is used only to cut holes in the face, and
     * SKIN_EXTRA is folded into skin, so neither is kept as a field.
     */
    public static final int FACE = 0;
    public static final int EYE = 1;
    public static final int BROW = 2;
    public static final int LIP = 3;
    public static final int LASH = 4;
    public static final int BLUSH = 5;
    public static final int HIGHLIGHT = 6;
    public static final int SHADE = 7;
    public static final int HAIR = 8;
    public static final int SKIN_EXTRA = 9;

    /**
     * Each mask holds one unsigned alpha byte per cell, row-major with width columns; reads use &
     * 0xff because 255 is stored as -1.
     */
    public final byte[] skin;
    public final byte[] brows;
    public final byte[] lips;
    public final byte[] lashes;
    public final byte[] blush;
    public final byte[] highlight;
    public final byte[] shade;
    public final byte[] hair;
    /**
     * Forehead holds four x,y points and anchors eight, as flat pairs in normalized coordinates;
     * either is null when the Builder never accepted a valid list.
     */
    public final float[] forehead;
    public final float[] anchors;

    /**
     * Each anchor constant is the slot of a point's x value in anchors, with its y in the next
     * slot, so 16 floats hold eight points.
     */
    public static final int ANCHOR_COUNT = 16;
    public static final int ANCHOR_EYE_LEFT = 0;
    public static final int ANCHOR_EYE_RIGHT = 2;
    public static final int ANCHOR_NOSE = 4;
    public static final int ANCHOR_TOP = 6;
    public static final int ANCHOR_CHIN = 8;
    public static final int ANCHOR_CHEEK_LEFT = 10;
    public static final int ANCHOR_CHEEK_RIGHT = 12;
    public static final int ANCHOR_MOUTH = 14;

    public final int width;
    public final int height;
    public final long capturedAt;
    public final int rotation;
    /**
     * Centroid of cells whose skin alpha exceeds 100, as a fraction of width and height; 0.5 when
     * no cell qualifies.
     */
    public final float centerX;
    public final float centerY;
    /**
     * End-exclusive box around cells with any feature, skin or blush alpha; all four are 0 when
     * there are none, which makes isEmpty true.
     */
    public final float minX;
    public final float minY;
    public final float maxX;
    public final float maxY;
    /**
     * Same kind of box for cells with nonzero hair, all 0 when there is none, so hasHair is false.
     */
    public final float hairMinX;
    public final float hairMinY;
    public final float hairMaxX;
    public final float hairMaxY;
    /**
     * Total translation applied through shifted, 0 on an instance made by build.
     */
    public final float offsetX;
    public final float offsetY;
    /**
     * features is the per-cell max of brows, lashes, highlight, shade and lips; tint is the
     * per-cell max of lips and blush.
     */
    public final byte[] features;
    public final byte[] tint;

    /**
     * Stores the layer arrays from input by reference and derives the merged masks and the bounds
     * in a single pass over all cells.
     */
    private WawuhFaceRegions(int width, int height, long capturedAt, int rotation, byte[][] input,
                             float[] forehead, float[] anchors) {
        int count = width * height;
        this.anchors = anchors;
        this.width = width;
        this.height = height;
        this.capturedAt = capturedAt;
        this.rotation = rotation;
        this.skin = input[FACE];
        this.brows = input[BROW];
        this.lips = input[LIP];
        this.lashes = input[LASH];
        this.blush = input[BLUSH];
        this.highlight = input[HIGHLIGHT];
        this.shade = input[SHADE];
        this.hair = input[HAIR];
        this.forehead = forehead;
        offsetX = 0f;
        offsetY = 0f;
        features = new byte[count];
        tint = new byte[count];
        int face = 0;
        float faceX = 0f;
        float faceY = 0f;
        // Minimums start past the far edge and maximums at -1, so a maximum still below 0 after
        // the scan means no cell qualified.
        int minXI = width;
        int minYI = height;
        int maxXI = -1;
        int maxYI = -1;
        int hairMinXI = width;
        int hairMinYI = height;
        int hairMaxXI = -1;
        int hairMaxYI = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                int feature = Math.max(
                        Math.max(brows[index] & 0xff, lashes[index] & 0xff),
                        Math.max(Math.max(highlight[index] & 0xff, shade[index] & 0xff), lips[index] & 0xff)
                );
                features[index] = (byte) feature;
                tint[index] = (byte) Math.max(lips[index] & 0xff, blush[index] & 0xff);
                if ((skin[index] & 0xff) > 100) {
                    faceX += x;
                    faceY += y;
                    face++;
                }
                if (feature != 0 || skin[index] != 0 || blush[index] != 0) {
                    minXI = Math.min(minXI, x);
                    maxXI = Math.max(maxXI, x);
                    minYI = Math.min(minYI, y);
                    maxYI = Math.max(maxYI, y);
                }
                if (hair[index] != 0) {
                    hairMinXI = Math.min(hairMinXI, x);
                    hairMaxXI = Math.max(hairMaxXI, x);
                    hairMinYI = Math.min(hairMinYI, y);
                    hairMaxYI = Math.max(hairMaxYI, y);
                }
            }
        }
        // Uses cell indices, not cell centers: with width 4 and skin only at x 1 and 2, centerX is
        // 1.5 / 4 = 0.375.
        centerX = face == 0 ? .5f : faceX / face / width;
        centerY = face == 0 ? .5f : faceY / face / height;
        if (maxXI < 0) {
            minX = minY = maxX = maxY = 0f;
        } else {
            minX = minXI / (float) width;
            minY = minYI / (float) height;
            // Adding 1 makes the maximum the far edge of the last cell: a single cell at x 3 of 8
            // gives minX 0.375 and maxX 0.5.
            maxX = (maxXI + 1) / (float) width;
            maxY = (maxYI + 1) / (float) height;
        }
        if (hairMaxXI < 0) {
            hairMinX = hairMinY = hairMaxX = hairMaxY = 0f;
        } else {
            hairMinX = hairMinXI / (float) width;
            hairMinY = hairMinYI / (float) height;
            hairMaxX = (hairMaxXI + 1) / (float) width;
            hairMaxY = (hairMaxYI + 1) / (float) height;
        }
    }

    /**
     * Shares every mask array with source, so a write to a mask through either instance shows in
     * both; forehead and anchors are cloned, so moving their points leaves source unchanged.
     */
    private WawuhFaceRegions(WawuhFaceRegions source, float x, float y) {
        width = source.width;
        height = source.height;
        capturedAt = source.capturedAt;
        rotation = source.rotation;
        skin = source.skin;
        brows = source.brows;
        lips = source.lips;
        lashes = source.lashes;
        blush = source.blush;
        highlight = source.highlight;
        shade = source.shade;
        features = source.features;
        tint = source.tint;
        hair = source.hair;
        offsetX = source.offsetX + x;
        offsetY = source.offsetY + y;
        centerX = source.centerX + x;
        centerY = source.centerY + y;
        minX = source.minX + x;
        minY = source.minY + y;
        maxX = source.maxX + x;
        maxY = source.maxY + y;
        hairMinX = source.hairMinX + x;
        hairMinY = source.hairMinY + y;
        hairMaxX = source.hairMaxX + x;
        hairMaxY = source.hairMaxY + y;
        forehead = source.forehead == null ? null : source.forehead.clone();
        anchors = source.anchors == null ? null : source.anchors.clone();
        if (anchors != null) {
            // Steps by pairs; the Builder only accepts lists of 16 and 8 floats, so the index + 1
            // slot always exists.
            for (int index = 0; index < anchors.length; index += 2) {
                anchors[index] += x;
                anchors[index + 1] += y;
            }
        }
        if (forehead == null) {
            return;
        }
        for (int index = 0; index < forehead.length; index += 2) {
            forehead[index] += x;
            forehead[index + 1] += y;
        }
    }

    /**
     * x and y are the total offset wanted, not a step: passing x - offsetX makes the new offsetX
     * equal x. So r.shifted(.1f, 0).shifted(.2f, 0) ends .2 to the right of the built instance,
     * not .3.
     */
    public WawuhFaceRegions shifted(float x, float y) {
        return new WawuhFaceRegions(this, x - offsetX, y - offsetY);
    }

    /**
     * Compares the shifted bounds, so translation never changes the result; a box of all zeros
     * counts as empty.
     */
    public boolean isEmpty() {
        return maxX <= minX || maxY <= minY;
    }

    public boolean hasHair() {
        return hairMaxX > hairMinX && hairMaxY > hairMinY;
    }

    /**
     * Maps cell x,y of a width by height target onto the mask cell that covers it, by integer
     * scaling clamped to the last row and column. With a 96-wide mask and a 480-wide target, x 479
     * gives 479 * 96 / 480 = 95. Expects x in 0..width-1 and y in 0..height-1.
     */
    public int index(int x, int y, int width, int height) {
        int maskY = Math.min(this.height - 1, y * this.height / height);
        int maskX = Math.min(this.width - 1, x * this.width / width);
        return maskY * this.width + maskX;
    }

    /**
     * Rotates a normalized point by rotation degrees; 90 maps (0.2, 0.7) to (0.7, 0.8). Any value
     * other than 90, 180 or 270 returns the point unchanged.
     */
    public static float[] rawPoint(float x, float y, int rotation) {
        switch (rotation) {
            case 90:
                return new float[]{y, 1f - x};
            case 180:
                return new float[]{1f - x, 1f - y};
            case 270:
                return new float[]{1f - y, x};
            default:
                return new float[]{x, y};
        }
    }

    /**
     * Even-odd ray test: each edge that crosses the horizontal line at y to the right of x flips
     * the result. previous starts at the last vertex so the closing edge is included, and the
     * division runs only when the edge straddles y, so yj never equals yi there.
     */
    private static boolean inside(float x, float y, float[] points) {
        boolean result = false;
        int previous = points.length - 2;
        for (int index = 0; index < points.length; index += 2) {
            float xi = points[index];
            float yi = points[index + 1];
            float xj = points[previous];
            float yj = points[previous + 1];
            if (((yi > y) != (yj > y)) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                result = !result;
            }
            previous = index;
        }
        return result;
    }

    /**
     * Averages each 3x3 neighbourhood, reusing the nearest edge cell beyond the border, and rounds
     * with + 4; a lone 255 cell among zeros becomes (255 + 4) / 9 = 28.
     */
    private static byte[] feather(byte[] input, int width, int height) {
        byte[] output = new byte[input.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sum = 0;
                for (int yy = -1; yy <= 1; yy++) {
                    for (int xx = -1; xx <= 1; xx++) {
                        int sx = Math.max(0, Math.min(width - 1, x + xx));
                        int sy = Math.max(0, Math.min(height - 1, y + yy));
                        sum += input[sy * width + sx] & 0xff;
                    }
                }
                output[y * width + x] = (byte) ((sum + 4) / 9);
            }
        }
        return output;
    }

    /**
     * Max filter run as a row pass, then a column pass over its result, which equals the max over
     * a square of side 2 * radius + 1 clipped at the borders.
     */
    private static byte[] dilate(byte[] input, int width, int height, int radius) {
        byte[] horizontal = new byte[input.length];
        byte[] output = new byte[input.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int value = 0;
                for (int xx = Math.max(0, x - radius); xx <= Math.min(width - 1, x + radius); xx++) {
                    value = Math.max(value, input[y * width + xx] & 0xff);
                }
                horizontal[y * width + x] = (byte) value;
            }
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int value = 0;
                for (int yy = Math.max(0, y - radius); yy <= Math.min(height - 1, y + radius); yy++) {
                    value = Math.max(value, horizontal[yy * width + x] & 0xff);
                }
                output[y * width + x] = (byte) value;
            }
        }
        return output;
    }

    /**
     * Separable mean using running sums, rows first, then columns of that result. Windows are
     * clipped rather than padded, so border cells average fewer cells: with radius 3, x 0 averages
     * cells 0..3 with count 4. Adding count / 2 rounds to nearest.
     */
    private static byte[] boxBlur(byte[] input, int width, int height, int radius) {
        byte[] horizontal = new byte[input.length];
        byte[] output = new byte[input.length];
        for (int y = 0; y < height; y++) {
            int sum = 0;
            int left = 0;
            int right = -1;
            for (int x = 0; x < width; x++) {
                int r = Math.min(width - 1, x + radius);
                while (right < r) sum += input[y * width + ++right] & 0xff;
                int l = Math.max(0, x - radius);
                while (left < l) sum -= input[y * width + left++] & 0xff;
                int count = right - left + 1;
                horizontal[y * width + x] = (byte) ((sum + count / 2) / count);
            }
        }
        for (int x = 0; x < width; x++) {
            int sum = 0;
            int top = 0;
            int bottom = -1;
            for (int y = 0; y < height; y++) {
                int b = Math.min(height - 1, y + radius);
                while (bottom < b) sum += horizontal[++bottom * width + x] & 0xff;
                int t = Math.max(0, y - radius);
                while (top < t) sum -= horizontal[top++ * width + x] & 0xff;
                int count = bottom - top + 1;
                output[y * width + x] = (byte) ((sum + count / 2) / count);
            }
        }
        return output;
    }

    /**
     * Collects validated polygons and point lists. Setters silently ignore input of the wrong
     * length or holding NaN or infinite values, keeping any earlier value, and throw
     * NullPointerException on null because they read length first. Each built instance receives
     * the anchors and forehead arrays the Builder holds.
     */
    public static final class Builder {
        /**
         * Indexed by the layer constants FACE..SKIN_EXTRA.
         */
        private final List<float[]>[] polygons = new List[SKIN_EXTRA + 1];
        /**
         * Sixteen floats once accepted, or null.
         */
        private float[] anchors;
        /**
         * Eight floats once accepted, or null.
         */
        private float[] forehead;

        public Builder() {
            for (int index = 0; index < polygons.length; index++) polygons[index] = new ArrayList<>();
        }

        public void anchors(float[] input) {
            if (input.length != ANCHOR_COUNT) return;
            for (float value : input) if (!Float.isFinite(value)) return;
            anchors = input.clone();
        }

        public void forehead(float[] input) {
            if (input.length != 8) return;
            for (float value : input) if (!Float.isFinite(value)) return;
            forehead = input.clone();
        }

        /**
         * Needs at least three x,y points, an even length and a layer in range; coordinates are
         * fractions of the mask, with y growing downward by row.
         */
        public void polygon(int layer, float[] input) {
            if (layer < FACE || layer > SKIN_EXTRA || input.length < 6 || input.length % 2 != 0) return;
            for (float value : input) if (!Float.isFinite(value)) return;
            polygons[layer].add(input.clone());
        }

        /**
         * Mask sides must be 1..192, or IllegalArgumentException is thrown before any work.
         */
        public WawuhFaceRegions build(int width, int height, long capturedAt, int rotation) {
            if (width < 1 || height < 1 || width > 192 || height > 192) {
                throw new IllegalArgumentException("Mask size");
            }
            byte[][] output = new byte[SKIN_EXTRA + 1][width * height];
            for (int layer = 0; layer < output.length; layer++) {
                for (float[] polygon : polygons[layer]) {
                    // Starting at 1 and 0 gives a polygon inside 0..1 its exact bounds; the cell
                    // loops below also clamp to the mask.
                    float left = 1f;
                    float right = 0f;
                    float top = 1f;
                    float bottom = 0f;
                    for (int index = 0; index < polygon.length; index += 2) {
                        left = Math.min(left, polygon[index]);
                        right = Math.max(right, polygon[index]);
                        top = Math.min(top, polygon[index + 1]);
                        bottom = Math.max(bottom, polygon[index + 1]);
                    }
                    float cx = (left + right) * .5f;
                    float cy = (top + bottom) * .5f;
                    // The floor keeps the radial division finite for a flat polygon.
                    float rx = Math.max(.001f, (right - left) * .5f);
                    float ry = Math.max(.001f, (bottom - top) * .5f);
                    // Visits only the rows and columns touching the box, and samples each cell at
                    // its center.
                    for (int y = Math.max(0, (int) (top * height));
                         y < Math.min(height, (int) Math.ceil(bottom * height)); y++) {
                        for (int x = Math.max(0, (int) (left * width));
                             x < Math.min(width, (int) Math.ceil(right * width)); x++) {
                            float sx = (x + .5f) / width;
                            float sy = (y + .5f) / height;
                            if (!inside(sx, sy, polygon)) continue;
                            float dx = sx - cx;
                            float dy = sy - cy;
                            // This is the squared elliptical distance, without a square root:
                            // halfway to the edge along x gives 0.25, so weight 0.75 and alpha
                            // 191.
                            float radius = dx * dx / (rx * rx) + dy * dy / (ry * ry);
                            // Face, eye, brow, lip, lash and extra skin are solid; the rest fall off radially
                            float weight = layer < BLUSH || layer == SKIN_EXTRA
                                    ? 1f : Math.max(0f, 1f - radius);
                            // Quadrupling means only the outer band where 1 - radius is below 0.25
                            // fades; radius 0.9 gives weight 0.4, alpha 102.
                            if (layer == HAIR) weight = Math.min(1f, weight * 4f);
                            int alpha = Math.round(weight * 255f);
                            int index = y * width + x;
                            // Overlapping polygons in one layer combine by max, never by sum.
                            output[layer][index] =
                                    (byte) Math.max(output[layer][index] & 0xff, alpha);
                        }
                    }
                }
            }
            // Hair is cleared before SKIN_EXTRA is merged, so only FACE polygons remove hair.
            byte[] face = output[FACE];
            for (int index = 0; index < face.length; index++) {
                if (face[index] != 0) output[HAIR][index] = 0;
            }
            for (int index = 0; index < face.length; index++) {
                face[index] = (byte) Math.max(face[index] & 0xff, output[SKIN_EXTRA][index] & 0xff);
            }
            // Two radius-3 blurs, then (soft - 128) * 2, keep only cells well inside the face:
            // soft 255 gives 254, 192 gives 128, and 128 or below gives 0. Cells outside the
            // unblurred face stay 0.
            byte[] softFace = boxBlur(boxBlur(face, width, height, 3), width, height, 3);
            output[FACE] = new byte[face.length];
            for (int index = 0; index < face.length; index++) {
                output[FACE][index] = face[index] == 0 ? 0 :
                        (byte) Math.max(0, Math.min(255, ((softFace[index] & 0xff) - 128) * 2));
            }
            // Holes for eyes, brows, lips and lashes are cut after the shrink and before
            // feathering, so each hole gets a soft one-cell rim.
            for (int index = 0; index < output[FACE].length; index++) {
                if (output[EYE][index] != 0 || output[BROW][index] != 0 ||
                        output[LIP][index] != 0 || output[LASH][index] != 0) {
                    output[FACE][index] = 0;
                }
            }
            for (int layer : new int[]{FACE, BROW, LIP, LASH, BLUSH, HIGHLIGHT, SHADE}) {
                output[layer] = feather(output[layer], width, height);
            }
            output[HAIR] = boxBlur(output[HAIR], width, height, 2);
            // Brow and lash, already feathered, are widened by 3 cells and then smoothed.
            for (int layer : new int[]{BROW, LASH}) {
                output[layer] = boxBlur(dilate(output[layer], width, height, 3), width, height, 1);
            }
            // Scales these layers by the final face alpha so they vanish outside the face and
            // inside its holes: 200 over a face of 128 becomes 100.
            for (int layer : new int[]{BLUSH, HIGHLIGHT, SHADE}) {
                for (int index = 0; index < output[layer].length; index++) {
                    output[layer][index] = (byte)
                            ((output[layer][index] & 0xff) * (output[FACE][index] & 0xff) / 255);
                }
            }
            return new WawuhFaceRegions(width, height, capturedAt, rotation, output, forehead, anchors);
        }
    }
}
