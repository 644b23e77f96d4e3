/*
 * Estimates how far the face has moved since a reference frame by block matching on 160x120
 * downsampled luma. capture samples into pending, and promote swaps that in as the reference and
 * resets x and y. Each update samples the new frame, searches shifts of up to RANGE pixels around
 * the face patch and stores the best shift in x and y. Buffers are swapped rather than copied, and
 * update does nothing until a reference taken at the same rotation has been promoted.
 */
package com.fenmenix.wawuh;

/**
 * A very small motion search on downsampled luma frames. The central face patch is
 * compared with the promoted frame within +/-RANGE pixels and the winning shift is
 * expressed in normalized [0..1] texture units.
 */
public final class WawuhFaceMotion {
    static final int WIDTH = 160;

    static final int HEIGHT = 120;

    static final int RANGE = 16;
    private byte[] active = new byte[WIDTH * HEIGHT];
    private byte[] pending = new byte[WIDTH * HEIGHT];
    private final byte[] current = new byte[WIDTH * HEIGHT];
    // Rotation each buffer was sampled with; -1 when empty.
    private int activeRotation = -1;
    private int pendingRotation = -1;

    /**
     * Latest shift as a fraction of frame width, positive when the face patch is found further
     * right in the current frame. It stays unchanged when update returns early.
     */
    public float x;

    public float y;

    /**
     * Nearest-neighbour downsampling that reads the middle pixel of each cell and treats frame as
     * rows of exactly sourceWidth bytes. For sourceWidth 640, target x 0 reads column 2 and x 1
     * reads column 6.
     */
    private static void sample(final byte[] frame, final int sourceWidth, final int sourceHeight,
                               final byte[] target) {
        for (int y = 0; y < HEIGHT; y++) {
            final int sourceY = Math.min(sourceHeight - 1, (y * sourceHeight + sourceHeight / 2) / HEIGHT) * sourceWidth;
            final int targetRow = y * WIDTH;
            for (int x = 0; x < WIDTH; x++)
                target[targetRow + x] = frame[sourceY +
                    Math.min(sourceWidth - 1, (x * sourceWidth + sourceWidth / 2) / WIDTH)];
        }
    }

    public void capture(final byte[] frame, final int width, final int height,
                        final int rotation) {
        sample(frame, width, height, pending);
        pendingRotation = rotation;
    }

    /**
     * Swapping keeps both arrays allocated, and the old reference becomes the next capture target.
     */
    public void promote() {
        byte[] old = active;
        active = pending;
        pending = old;
        activeRotation = pendingRotation;
        x = 0;
        y = 0;
    }

    public void clear() {
        activeRotation = -1;
        pendingRotation = -1;
        x = 0;
        y = 0;
    }

    public void update(final byte[] frame, final int width, final int height,
                       final int rotation, final float left, final float top,
                       final float right, final float bottom) {
        // This also returns when no reference has been promoted, because activeRotation is then
        // -1.
        if (activeRotation != rotation) return;
        sample(frame, width, height, current);
        // Sample central skin so hair, clothes and background do not dilute the offset sum.
        final float faceWidth = right - left;
        final float faceHeight = bottom - top;
        // The face box is in [0..1]. The patch keeps its middle 60%, plus a RANGE+1 margin so that
        // any shift up to RANGE stays inside the buffer. A box from 0.25 to 0.75 gives columns 56
        // to 104.
        final int x0 = Math.max(RANGE + 1, Math.round((left + faceWidth * .20f) * WIDTH));
        final int x1 = Math.min(WIDTH - RANGE - 2, Math.round((right - faceWidth * .20f) * WIDTH));
        final int y0 = Math.max(RANGE + 1, Math.round((top + faceHeight * .20f) * HEIGHT));
        final int y1 = Math.min(HEIGHT - RANGE - 2, Math.round((bottom - faceHeight * .20f) * HEIGHT));
        // Patches under 8 pixels on a side are too small to match, so the previous offset is kept.
        if (x1 - x0 < RANGE / 2 || y1 - y0 < RANGE / 2) return;
        // Patches above 2400 pixels use every other row and column to cut the work.
        final int samples = ((x1 - x0) * (y1 - y0) > WIDTH * HEIGHT / 8) ? 2 : 1;
        // Compensate exposure/lighting steps so a global brightness change is not "motion".
        long activeSum = 0;
        long currentSum = 0;
        int count = 0;
        for (int y = y0; y < y1; y += samples)
            for (int x = x0; x < x1; x += samples) {
                activeSum += active[y * WIDTH + x] & 0xff;
                currentSum += current[y * WIDTH + x] & 0xff;
                count++;
            }
        final int bias = (int)((currentSum - activeSum) / count);
        int best = cost(0, 0, x0, y0, x1, y1, samples, bias), bestX = 0, bestY = 0;
        final int zeroCost = best;
        // Coarse two-pixel lattice, then refine around the winner.
        for (int dy = -RANGE; dy <= RANGE; dy += 2) {
            for (int dx = -RANGE; dx <= RANGE; dx += 2) {
                final int candidate = cost(dx, dy, x0, y0, x1, y1, samples, bias);
                if (candidate < best) {
                    best = candidate;
                    bestX = dx;
                    bestY = dy;
                }
            }
        }
        final int coarseX = bestX;
        final int coarseY = bestY;
        for (int dy = coarseY - 1; dy <= coarseY + 1; dy++)
            for (int dx = coarseX - 1; dx <= coarseX + 1; dx++) {
                if (Math.abs(dx) > RANGE || Math.abs(dy) > RANGE) continue;
                final int candidate = cost(dx, dy, x0, y0, x1, y1, samples, bias);
                if (candidate < best) {
                    best = candidate;
                    bestX = dx;
                    bestY = dy;
                }
            }
        // Keep the previous offset unless a shift beats the unshifted cost by at least 3%.
        if (best > zeroCost * .97f && (bestX != 0 || bestY != 0)) return;
        float refinedX = bestX;
        float refinedY = bestY;
        // Parabolic subpixel refinement per axis; non-convex neighbourhoods add nothing.
        if (Math.abs(bestX) < RANGE)
            refinedX += vertex(cost(bestX - 1, bestY, x0, y0, x1, y1, samples, bias), best,
                               cost(bestX + 1, bestY, x0, y0, x1, y1, samples, bias));
        if (Math.abs(bestY) < RANGE)
            refinedY += vertex(cost(bestX, bestY - 1, x0, y0, x1, y1, samples, bias), best,
                               cost(bestX, bestY + 1, x0, y0, x1, y1, samples, bias));
        x = refinedX / WIDTH;
        y = refinedY / HEIGHT;
    }

    /**
     * Vertex of the parabola through the costs at -1, 0 and +1, clamped to half a pixel. Costs
     * 120, 100 and 110 give (120-110)/60, about 0.17 toward the right.
     */
    private static float vertex(final int left, final int center, final int right) {
        final int denominator = left - 2 * center + right;
        return denominator <= 0 ? 0 : Math.max(-.5f, Math.min(.5f, (left - right) / (2.0f * denominator)));
    }

    /**
     * Sum of absolute differences between the current frame shifted by (dx, dy) and the reference,
     * with each pixel difference corrected by bias.
     */
    private int cost(final int dx, final int dy, final int x0, final int y0, final int x1,
                     final int y1, final int samples, final int bias) {
        int cost = 0;
        for (int y = y0; y < y1; y += samples) {
            final int activeOffset = y * WIDTH;
            final int sampledOffset = (y + dy) * WIDTH + dx;
            for (int x = x0; x < x1; x += samples)
                cost += Math.abs((current[sampledOffset + x] & 0xff) -
                    (active[activeOffset + x] & 0xff) - bias);
        }
        return cost;
    }
}
