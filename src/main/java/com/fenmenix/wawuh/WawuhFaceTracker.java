/*
 * Tracks one face across camera frames and returns, for each frame, the last detected face regions
 * shifted by estimated motion, or null when no face is held. Each track call first adopts any
 * finished detection left in session.next, updates the motion estimate, fades blend in or out, and
 * then may start a new ML Kit detection. A session has at most one detection in flight, and
 * submissions are spaced at least 40 ms apart. Detection shrinks the frame to NV21 at no more than
 * 480 px on its long side and builds region polygons on one callback thread; complete then stores
 * the result for the next track call. A global generation counter, raised by reset and close,
 * makes in-flight results stale and makes each session clear itself on its next frame.
 */
package com.fenmenix.wawuh;

import android.graphics.PointF;
import android.os.SystemClock;
import android.util.Log;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WawuhFaceTracker {
    /**
     * A single daemon thread runs every detector callback in order, off the caller's thread, and
     * does not keep the process alive.
     */
    private static final ExecutorService CALLBACK =
        Executors.newSingleThreadExecutor(task -> {
            final Thread thread = new Thread(task, "WawuhFaceMasks");
            thread.setDaemon(true);
            return thread;
        });
    /**
     * A face stays active for this long after the last non-empty detection; after that, blend
     * starts to fall.
     */
    private static final long FACE_TIMEOUT_MS = 450L;
    /**
     * Minimum gap between two detection submissions of the same session, checked in track.
     */
    private static final long MIN_INTERVAL_MS = 40L;

    /**
     * Created lazily by detector() and shared by all sessions; close() releases it and sets it to
     * null, so the next detection creates a new one.
     */
    private static FaceDetector detector;
    /**
     * Each detection records the generation it was submitted under, and complete drops its result
     * if the value has changed since.
     */
    private static long generation;
    /**
     * Makes reportFailure log only the first failure in the process.
     */
    private static boolean failureReported;

    /**
     * Per-stream tracking state; every field is read and written while holding this session's
     * monitor.
     */
    public static final class Session {
        private final WawuhFaceMotion motion = new WawuhFaceMotion();
        /**
         * regions is what track draws, and next is a finished detection waiting to be promoted on
         * the following track call.
         */
        private WawuhFaceRegions regions;
        private WawuhFaceRegions next;
        /**
         * Fade weight from 0 to 1 that track raises by 0.15 per active frame and lowers by 0.12
         * per inactive frame.
         */
        private float blend;
        /**
         * Total shift applied to regions: the motion estimate plus the correction.
         */
        private float offsetX;
        private float offsetY;
        /**
         * Residual mismatch between a new detection and the predicted position; it decays by a
         * factor of 0.35 on frames with no new detection.
         */
        private float correctionX;
        private float correctionY;
        /**
         * submitted and lastFace are elapsedRealtime stamps of the last submission and of the last
         * stored face; detectMs is the latency of the last completed detection.
         */
        private long submitted;
        private long lastFace;
        private long detectMs;
        /**
         * Starts at -1, a value generation never takes because it starts at 0 and only increases,
         * so the first track call adopts the current generation.
         */
        private long epoch = -1L;
        /**
         * True while a detection is in flight; it blocks further submissions until complete or the
         * catch in detect clears it.
         */
        private boolean pending;

        public synchronized float blend() {
            return blend;
        }

        public synchronized long detectMs() {
            return detectMs;
        }

        /**
         * Leaves pending, the timestamps and epoch alone, so a detection already in flight still
         * completes and is judged normally.
         */
        private void clear() {
            regions = null;
            next = null;
            blend = 0f;
            offsetX = 0f;
            offsetY = 0f;
            correctionX = 0f;
            correctionY = 0f;
            motion.clear();
        }
    }

    private WawuhFaceTracker() {}

    public static Session begin() {
        return new Session();
    }

    /**
     * Makes in-flight results stale and clears every session on its next frame, but keeps the
     * detector.
     */
    public static synchronized void reset() {
        generation += 1L;
    }

    /**
     * Does what reset does and also releases the shared detector.
     */
    public static synchronized void close() {
        generation += 1L;
        if (detector != null) detector.close();
        detector = null;
    }

    private static synchronized long generation() {
        return generation;
    }

    /**
     * Created under the class lock in fast mode with all contours, ignoring faces smaller than
     * 0.15 of the image.
     */
    private static synchronized FaceDetector detector() {
        if (detector == null) {
            detector = FaceDetection.getClient(
                new FaceDetectorOptions.Builder()
                    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                    .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                    .setMinFaceSize(0.15f)
                    .build()
            );
        }
        return detector;
    }

    /**
     * Call once per frame with tightly packed planes: luma rows width bytes long and chroma planes
     * of ((width + 1) / 2) by ((height + 1) / 2). The result is computed under the session lock,
     * but the detection is started after the lock is released.
     */
    public static WawuhFaceRegions track(
        byte[] yPlane,
        byte[] uPlane,
        byte[] vPlane,
        int width,
        int height,
        int rotation,
        Session session
    ) {
        final long now = SystemClock.elapsedRealtime();
        final long frameGeneration = generation();
        final boolean submit;
        final WawuhFaceRegions atFrame;
        synchronized (session) {
            // A reset or close since the last frame discards everything this session holds.
            if (session.epoch != frameGeneration) {
                session.epoch = frameGeneration;
                session.clear();
            }
            // Region coordinates depend on rotation, so a rotation change drops the old regions.
            if (session.regions != null && session.regions.rotation != rotation) {
                session.clear();
            }

            WawuhFaceRegions observed = null;
            // A detection made at another rotation is discarded by the line below. observed keeps
            // the regions being replaced, for the continuity check further down.
            if (session.next != null && session.next.rotation == rotation) {
                observed = session.regions;
                session.regions = session.next;
                session.motion.promote();
            }
            session.next = null;

            // base is either the regions just promoted or the ones already held; motion is
            // measured only inside its bounding box.
            final WawuhFaceRegions base = session.regions;
            if (base != null) {
                session.motion.update(
                    yPlane,
                    width,
                    height,
                    rotation,
                    base.minX,
                    base.minY,
                    base.maxX,
                    base.maxY
                );
            }
            final float motionX = session.motion.x;
            final float motionY = session.motion.y;
            if (observed != null) {
                // Compares where the old regions were drawn (their center plus the previous
                // offset) with where the new ones would be drawn. Example: observed centerX 0.50
                // with offsetX 0.01 gives 0.51; base centerX 0.505 with motion 0 gives 0.505, so
                // dx is 0.005. That is under 0.012, so the correction is 0.005 and the face is
                // still drawn at 0.51. Without further detections the correction then decays to
                // 0.00175 and 0.0006.
                final float dx = observed.centerX + session.offsetX
                    - (base.centerX + motionX);
                final float dy = observed.centerY + session.offsetY
                    - (base.centerY + motionY);
                // Small differences are kept to stay continuous; larger jumps are dropped.
                final boolean aligned = Math.abs(dx) < 0.012f &&
                    Math.abs(dy) < 0.012f;
                session.correctionX = aligned ? dx : 0f;
                session.correctionY = aligned ? dy : 0f;
            } else {
                session.correctionX *= 0.35f;
                session.correctionY *= 0.35f;
            }
            session.offsetX = motionX + session.correctionX;
            session.offsetY = motionY + session.correctionY;

            // lastFace starts at 0, so a session stays inactive until complete stores a face. From
            // 0, blend reaches 1 after 7 active frames (7 × 0.15 capped at 1); from 1, it reaches
            // 0 after 9 inactive frames.
            final boolean active = base != null &&
                now - session.lastFace <= FACE_TIMEOUT_MS;
            session.blend = active ?
                Math.min(1f, session.blend + 0.15f) :
                Math.max(0f, session.blend - 0.12f);
            // The held regions are dropped only once they have fully faded out.
            if (session.blend == 0f && !active) session.clear();

            // The stored regions are not changed; each frame gets a shifted copy.
            atFrame = session.regions == null ?
                null :
                session.regions.shifted(session.offsetX, session.offsetY);
            // Example: a frame 30 ms after the last submission does not submit, and one at 40 ms
            // does if nothing is pending. The motion tracker is given the same frame that goes to
            // detection.
            submit = !session.pending &&
                now - session.submitted >= MIN_INTERVAL_MS;
            if (submit) {
                session.pending = true;
                session.submitted = now;
                session.motion.capture(yPlane, width, height, rotation);
            }
        }
        if (submit) {
            detect(
                yPlane,
                uPlane,
                vPlane,
                width,
                height,
                rotation,
                session,
                frameGeneration,
                now
            );
        }
        return atFrame;
    }

    /**
     * Runs on the caller's thread only until process is called. From then on, exactly one of the
     * two listeners calls complete, or the catch at the end resets pending.
     */
    private static void detect(
        byte[] yPlane,
        byte[] uPlane,
        byte[] vPlane,
        int width,
        int height,
        int rotation,
        Session session,
        long frameGeneration,
        long submitted
    ) {
        try {
            // Shrinks the long side to at most 480 px and never enlarges. Example: 1280x720 gives
            // scale 0.375 and an analysis size of 480x270.
            final float scale = Math.min(
                1f,
                480f / Math.max(width, height)
            );
            // Clearing the low bit makes both sides even, so the half-size NV21 chroma grid is
            // exact; the value is at least 2, so the chroma loops below run at least once.
            final int analysisWidth = Math.max(
                2,
                Math.round(width * scale) & ~1
            );
            final int analysisHeight = Math.max(
                2,
                Math.round(height * scale) & ~1
            );
            // Rounds up so that odd source sizes still address their last chroma sample.
            final int sourceChromaWidth = (width + 1) / 2;
            final int sourceChromaHeight = (height + 1) / 2;
            final byte[] analysisFrame = new byte[
                analysisWidth * analysisHeight * 3 / 2
            ];
            // Nearest-neighbour luma sampling; the clamps keep indices inside the source plane.
            for (int y = 0; y < analysisHeight; y++) {
                final int row =
                    Math.min(height - 1, y * height / analysisHeight) * width;
                for (int x = 0; x < analysisWidth; x++) {
                    analysisFrame[y * analysisWidth + x] =
                        yPlane[row + Math.min(width - 1, x * width / analysisWidth)];
                }
            }

            // Chroma is interleaved V before U, as NV21 expects.
            int output = analysisWidth * analysisHeight;
            // Fills one interleaved chroma row per two analysis rows, using the same
            // nearest-neighbour mapping on the half-resolution source planes.
            for (int y = 0; y < analysisHeight / 2; y++) {
                final int row =
                    Math.min(sourceChromaHeight - 1, y * sourceChromaHeight / (analysisHeight / 2)) *
                    sourceChromaWidth;
                for (int x = 0; x < analysisWidth / 2; x++) {
                    final int source =
                        row + Math.min(sourceChromaWidth - 1, x * sourceChromaWidth / (analysisWidth / 2));
                    analysisFrame[output++] = vPlane[source];
                    analysisFrame[output++] = uPlane[source];
                }
            }

            // The listeners run on CALLBACK. On success, only the largest face is built, and an
            // error while building counts as no face, so complete still runs and pending is
            // cleared.
            detector()
                .process(
                    InputImage.fromByteArray(
                        analysisFrame,
                        analysisWidth,
                        analysisHeight,
                        rotation,
                        InputImage.IMAGE_FORMAT_NV21
                    )
                )
                .addOnSuccessListener(CALLBACK, faces -> {
                    WawuhFaceRegions next = null;
                    try {
                        if (!faces.isEmpty()) {
                            next = build(
                                largest(faces),
                                analysisWidth,
                                analysisHeight,
                                rotation,
                                submitted
                            );
                        }
                    } catch (RuntimeException error) {
                        reportFailure(error);
                    }
                    complete(
                        session,
                        next,
                        frameGeneration,
                        submitted
                    );
                })
                .addOnFailureListener(CALLBACK, error -> {
                    reportFailure(error);
                    complete(
                        session,
                        null,
                        frameGeneration,
                        submitted
                    );
                });
        } catch (final RuntimeException | LinkageError error) {
            reportFailure(error);
            synchronized (session) {
                session.pending = false;
            }
        }
    }

    /**
     * Always clears pending and records latency. The result is stored only if neither the global
     * generation nor the session epoch has changed since submission and it is non-null and not
     * empty. A missing face leaves lastFace as it was, so the held face times out after 450 ms.
     */
    private static void complete(
        Session session,
        WawuhFaceRegions next,
        long frameGeneration,
        long submitted
    ) {
        final long now = SystemClock.elapsedRealtime();
        synchronized (session) {
            session.pending = false;
            session.detectMs = now - submitted;
            if (frameGeneration == generation() &&
                session.epoch == frameGeneration &&
                next != null &&
                !next.isEmpty()) {
                session.next = next;
                session.lastFace = now;
            }
        }
    }

    /**
     * Picks the face with the largest bounding-box area among those that have a FACE contour, and
     * keeps the earlier face on ties. The first face is the default even without that contour, and
     * build then returns null for it.
     */
    private static Face largest(List<Face> faces) {
        Face selected = faces.get(0);
        for (Face candidate : faces) {
            if (
                candidate.getBoundingBox().width() *
                    candidate.getBoundingBox().height() >
                selected.getBoundingBox().width() *
                    selected.getBoundingBox().height() &&
                candidate.getContour(FaceContour.FACE) != null
            ) {
                selected = candidate;
            }
        }
        return selected;
    }

    /**
     * Logs only the exception's class name.
     */
    private static synchronized void reportFailure(Throwable error) {
        if (!failureReported) {
            Log.w(
                "WawuhBeauty",
                "FACE_DETECTION_UNAVAILABLE type=" +
                    error.getClass().getSimpleName()
            );
            failureReported = true;
        }
    }

    /**
     * Returns an empty list for a missing contour, so callers test sizes instead of null.
     */
    private static List<PointF> points(Face face, int contour) {
        final FaceContour value = face.getContour(contour);
        return value == null ? Collections.emptyList() : value.getPoints();
    }

    /**
     * Joins two contour polylines into one outline. The second list is reversed when its last
     * point is nearer the first list's tail, so the outline does not cross itself. Example: tail
     * (10,0), second list from (0,0) to (10,1): squared distances 100 versus 1, so it is reversed.
     * If either list is empty, the result is a copy of first alone.
     */
    private static List<PointF> join(
        List<PointF> first,
        List<PointF> second
    ) {
        final List<PointF> joined = new ArrayList<>(first);
        if (!first.isEmpty() && !second.isEmpty()) {
            final PointF tail = first.get(first.size() - 1);
            final boolean reverse =
                distanceSquared(tail, second.get(0)) >
                distanceSquared(tail, second.get(second.size() - 1));
            for (int index = 0; index < second.size(); index++) {
                joined.add(second.get(
                    reverse ? second.size() - 1 - index : index
                ));
            }
        }
        return joined;
    }

    private static float distanceSquared(PointF first, PointF second) {
        return (first.x - second.x) * (first.x - second.x) +
            (first.y - second.y) * (first.y - second.y);
    }

    /**
     * Divides pixel points by the given size to get 0..1 coordinates, maps each through rawPoint
     * for the rotation, and adds the flattened x,y pairs under region.
     */
    private static void polygon(
        WawuhFaceRegions.Builder regions,
        int region,
        List<PointF> source,
        int analysisWidth,
        int analysisHeight,
        int rotation
    ) {
        final float[] raw = new float[source.size() * 2];
        for (int index = 0; index < source.size(); index++) {
            final float[] value =
                WawuhFaceRegions.rawPoint(
                    source.get(index).x / analysisWidth,
                    source.get(index).y / analysisHeight,
                    rotation
                );
            raw[index * 2] = value[0];
            raw[index * 2 + 1] = value[1];
        }
        regions.polygon(region, raw);
    }

    /**
     * Returns 24 points spaced 15 degrees apart, starting at angle 0.
     */
    private static List<PointF> ellipse(
        PointF center,
        float radiusX,
        float radiusY
    ) {
        final List<PointF> result = new ArrayList<>();
        for (int index = 0; index < 24; index++) {
            final double angle = Math.PI * index / 12.0;
            result.add(new PointF(
                center.x + (float) Math.cos(angle) * radiusX,
                center.y + (float) Math.sin(angle) * radiusY
            ));
        }
        return result;
    }

    /**
     * Keeps the eye points at or above the mean y (smaller y is higher in the image), sorts them
     * left to right, and closes the band by walking back along them raised by max(2, 0.6 × the
     * largest vertical deviation). Example: a deviation of 5 px gives a 3 px band; 2 px gives the
     * 2 px minimum.
     */
    private static void eyelashes(
        WawuhFaceRegions.Builder regions,
        List<PointF> eye,
        int analysisWidth,
        int analysisHeight,
        int rotation
    ) {
        if (eye.size() < 6) return;
        float average = 0f;
        for (PointF point : eye) average += point.y;
        average /= eye.size();

        final List<PointF> upper = new ArrayList<>();
        for (PointF point : eye) {
            if (point.y <= average) upper.add(point);
        }
        upper.sort((first, second) -> Float.compare(first.x, second.x));

        float vertical = 0f;
        for (PointF point : eye) {
            vertical = Math.max(vertical, Math.abs(point.y - average));
        }
        final List<PointF> outline = new ArrayList<>(upper);
        for (int index = upper.size() - 1; index >= 0; index--) {
            final PointF point = upper.get(index);
            outline.add(new PointF(
                point.x,
                point.y - Math.max(2f, vertical * 0.60f)
            ));
        }
        polygon(
            regions,
            WawuhFaceRegions.LASH,
            outline,
            analysisWidth,
            analysisHeight,
            rotation
        );
    }

    /**
     * Returns null when the face outline has fewer than 12 points; otherwise every region is added
     * in pixel coordinates of the upright image.
     */
    private static WawuhFaceRegions build(
        Face face,
        int analysisWidth,
        int analysisHeight,
        int rotation,
        long submitted
    ) {
        final List<PointF> faceOutline = points(face, FaceContour.FACE);
        if (faceOutline.size() < 12) return null;

        // Contours are in upright coordinates, so the sides swap for 90 and 270 degree rotations.
        final int rotatedWidth =
            rotation % 180 == 0 ? analysisWidth : analysisHeight;
        final int rotatedHeight =
            rotation % 180 == 0 ? analysisHeight : analysisWidth;
        final WawuhFaceRegions.Builder regions =
            new WawuhFaceRegions.Builder();
        polygon(
            regions,
            WawuhFaceRegions.FACE,
            faceOutline,
            rotatedWidth,
            rotatedHeight,
            rotation
        );

        // Bounding box of the face outline, used to size the hair and skin shapes and to place two
        // anchors.
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (PointF point : faceOutline) {
            minX = Math.min(minX, point.x);
            maxX = Math.max(maxX, point.x);
            minY = Math.min(minY, point.y);
            maxY = Math.max(maxY, point.y);
        }
        final float width = maxX - minX;
        final float height = maxY - minY;
        final float centerX = (minX + maxX) * 0.5f;
        // The center sits 20% of the face height below the top and the radii are large, so the
        // ellipse reaches well above and beside the face.
        polygon(
            regions,
            WawuhFaceRegions.HAIR,
            ellipse(
                new PointF(centerX, minY + height * 0.20f),
                width * 0.74f,
                height * 0.80f
            ),
            rotatedWidth,
            rotatedHeight,
            rotation
        );

        // Scales the outline by 8% horizontally and 6% vertically about its center, then lifts
        // points above the center by upper² × 0.38 × height. The top point (upper 1) rises 0.38 of
        // the height; a point halfway up (upper 0.5) rises 0.095 of it. Math.max(1f, ...) avoids
        // dividing by zero for a flat outline.
        final float centerY = (minY + maxY) * 0.5f;
        final List<PointF> refined = new ArrayList<>();
        for (PointF point : faceOutline) {
            final float upper = Math.max(
                0f,
                (centerY - point.y) / Math.max(1f, centerY - minY)
            );
            refined.add(new PointF(
                centerX + (point.x - centerX) * 1.08f,
                centerY + (point.y - centerY) * 1.06f -
                    upper * upper * height * 0.38f
            ));
        }
        polygon(
            regions,
            WawuhFaceRegions.SKIN_EXTRA,
            refined,
            rotatedWidth,
            rotatedHeight,
            rotation
        );

        for (int contour : new int[] {
                FaceContour.LEFT_EYE,
                FaceContour.RIGHT_EYE,
            }) {
            final List<PointF> eye = points(face, contour);
            polygon(
                regions,
                WawuhFaceRegions.EYE,
                eye,
                rotatedWidth,
                rotatedHeight,
                rotation
            );
            eyelashes(
                regions,
                eye,
                rotatedWidth,
                rotatedHeight,
                rotation
            );
        }

        // Each brow's top and bottom contours are joined into one closed shape.
        polygon(
            regions,
            WawuhFaceRegions.BROW,
            join(
                points(face, FaceContour.LEFT_EYEBROW_TOP),
                points(face, FaceContour.LEFT_EYEBROW_BOTTOM)
            ),
            rotatedWidth,
            rotatedHeight,
            rotation
        );
        polygon(
            regions,
            WawuhFaceRegions.BROW,
            join(
                points(face, FaceContour.RIGHT_EYEBROW_TOP),
                points(face, FaceContour.RIGHT_EYEBROW_BOTTOM)
            ),
            rotatedWidth,
            rotatedHeight,
            rotation
        );

        // Builds the forehead from the midpoint between the brow-top centers and a unit normal to
        // the line joining them, flipped so it points down the image.
        final List<PointF> leftBrow =
            points(face, FaceContour.LEFT_EYEBROW_TOP);
        final List<PointF> rightBrow =
            points(face, FaceContour.RIGHT_EYEBROW_TOP);
        if (!leftBrow.isEmpty() && !rightBrow.isEmpty()) {
            final PointF left = center(leftBrow);
            final PointF right = center(rightBrow);
            final PointF center = new PointF(
                (left.x + right.x) * 0.5f,
                (left.y + right.y) * 0.5f
            );
            float normalX = left.y - right.y;
            float normalY = right.x - left.x;
            final float length = (float) Math.sqrt(
                normalX * normalX + normalY * normalY
            );
            if (length > 1f) {
                normalX /= length;
                normalY /= length;
                if (normalY < 0f) {
                    normalX = -normalX;
                    normalY = -normalY;
                }
                // farthest is the most negative projection of any outline point onto the normal,
                // so high lies at the outline's top along the brow perpendicular. Example: brows
                // at (100,200) and (200,200) give normal (0,1), and an outline top at y 80 gives
                // projection -120 and high (150,80).
                float farthest = 0f;
                for (PointF point : faceOutline) {
                    farthest = Math.min(
                        farthest,
                        (point.x - center.x) * normalX +
                        (point.y - center.y) * normalY
                    );
                }
                final PointF high = new PointF(
                    center.x + normalX * farthest,
                    center.y + normalY * farthest
                );
                final PointF[] source = {
                    high,
                    center,
                    left,
                    right,
                };
                // Four points in a fixed order: high, brow midpoint, left brow, right brow.
                final float[] raw = new float[8];
                int cursor = 0;
                for (PointF point : source) {
                    final float[] normalized =
                        WawuhFaceRegions.rawPoint(
                            point.x / rotatedWidth,
                            point.y / rotatedHeight,
                            rotation
                        );
                    raw[cursor++] = normalized[0];
                    raw[cursor++] = normalized[1];
                }
                regions.forehead(raw);
            }
        }

        // The upper and lower lips are built as separate closed shapes.
        polygon(
            regions,
            WawuhFaceRegions.LIP,
            join(
                points(face, FaceContour.UPPER_LIP_TOP),
                points(face, FaceContour.UPPER_LIP_BOTTOM)
            ),
            rotatedWidth,
            rotatedHeight,
            rotation
        );
        polygon(
            regions,
            WawuhFaceRegions.LIP,
            join(
                points(face, FaceContour.LOWER_LIP_TOP),
                points(face, FaceContour.LOWER_LIP_BOTTOM)
            ),
            rotatedWidth,
            rotatedHeight,
            rotation
        );

        // Blush ellipses use only the first point of each cheek contour, with radii set by
        // bounding-box width.
        final float boxWidth = face.getBoundingBox().width();
        for (int contour : new int[] {
                FaceContour.LEFT_CHEEK,
                FaceContour.RIGHT_CHEEK,
            }) {
            final List<PointF> cheek = points(face, contour);
            if (!cheek.isEmpty()) {
                polygon(
                    regions,
                    WawuhFaceRegions.BLUSH,
                    ellipse(
                        cheek.get(0),
                        boxWidth * 0.13f,
                        boxWidth * 0.08f
                    ),
                    rotatedWidth,
                    rotatedHeight,
                    rotation
                );
            }
        }

        final List<PointF> noseTop = points(face, FaceContour.NOSE_BRIDGE);
        final List<PointF> noseBottom = points(face, FaceContour.NOSE_BOTTOM);
        // Example: box width 200 with the bridge running from y 100 to y 160 gives length max(16,
        // 30) = 30, a highlight 4.4 px wide, and shades ±9 px to each side with radii 3.2 by 25.5.
        if (noseTop.size() >= 2 && noseBottom.size() >= 3) {
            final PointF start = noseTop.get(0);
            final PointF end = noseTop.get(noseTop.size() - 1);
            final PointF centralNoseCenter = new PointF(
                (start.x + end.x) * 0.5f,
                (start.y + end.y) * 0.5f
            );
            final float length = Math.max(
                boxWidth * 0.08f,
                Math.abs(start.y - end.y) * 0.5f
            );
            final float noseWidth = boxWidth * 0.022f;
            polygon(
                regions,
                WawuhFaceRegions.HIGHLIGHT,
                ellipse(centralNoseCenter, noseWidth, length),
                rotatedWidth,
                rotatedHeight,
                rotation
            );
            for (int side : new int[] {-1, 1}) {
                polygon(
                    regions,
                    WawuhFaceRegions.SHADE,
                    ellipse(
                        new PointF(
                            centralNoseCenter.x + side * boxWidth * 0.045f,
                            centralNoseCenter.y
                        ),
                        boxWidth * 0.016f,
                        length * 0.85f
                    ),
                    rotatedWidth,
                    rotatedHeight,
                    rotation
                );
            }
        }

        final List<PointF> leftEye = points(face, FaceContour.LEFT_EYE);
        final List<PointF> rightEye = points(face, FaceContour.RIGHT_EYE);
        final List<PointF> leftCheek = points(face, FaceContour.LEFT_CHEEK);
        final List<PointF> rightCheek = points(face, FaceContour.RIGHT_CHEEK);
        final List<PointF> upperLip =
            points(face, FaceContour.UPPER_LIP_BOTTOM);
        final List<PointF> lowerLip =
            points(face, FaceContour.LOWER_LIP_TOP);
        // Anchors are added only when every source contour is present, which also keeps center()
        // away from empty lists.
        if (
            !leftEye.isEmpty() &&
            !rightEye.isEmpty() &&
            !leftCheek.isEmpty() &&
            !rightCheek.isEmpty() &&
            noseTop.size() >= 2 &&
            !upperLip.isEmpty() &&
            !lowerLip.isEmpty()
        ) {
            final PointF firstEye = center(leftEye);
            final PointF secondEye = center(rightEye);
            final PointF cheekA = leftCheek.get(0);
            final PointF cheekB = rightCheek.get(0);
            // Eyes and cheeks are ordered by image x, so the anchor order does not depend on which
            // contour is named left.
            final PointF leftEyeCenter =
                firstEye.x <= secondEye.x ? firstEye : secondEye;
            final PointF rightEyeCenter =
                firstEye.x <= secondEye.x ? secondEye : firstEye;
            final PointF leftCheekCenter =
                cheekA.x <= cheekB.x ? cheekA : cheekB;
            final PointF rightCheekCenter =
                cheekA.x <= cheekB.x ? cheekB : cheekA;
            final PointF lipA = center(upperLip);
            final PointF lipB = center(lowerLip);
            // Eight anchors: left eye, right eye, end of the nose bridge, top and bottom of the
            // outline at its center x, left cheek, right cheek, and the mouth midpoint.
            final PointF[] source = {
                leftEyeCenter,
                rightEyeCenter,
                noseTop.get(noseTop.size() - 1),
                new PointF(centerX, minY),
                new PointF(centerX, maxY),
                leftCheekCenter,
                rightCheekCenter,
                new PointF(
                    (lipA.x + lipB.x) * 0.5f,
                    (lipA.y + lipB.y) * 0.5f
                ),
            };
            final float[] raw = new float[source.length * 2];
            int cursor = 0;
            for (PointF point : source) {
                final float[] normalized = WawuhFaceRegions.rawPoint(
                    point.x / rotatedWidth,
                    point.y / rotatedHeight,
                    rotation
                );
                raw[cursor++] = normalized[0];
                raw[cursor++] = normalized[1];
            }
            regions.anchors(raw);
        }

        // The built size scales the longer side to 192, e.g. 480x270 gives 192x108.
        final float scale =
            192f / Math.max(analysisWidth, analysisHeight);
        // Each side is at least 1. The result carries the submission time and the rotation that
        // track compares against.
        return regions.build(
            Math.max(1, Math.round(analysisWidth * scale)),
            Math.max(1, Math.round(analysisHeight * scale)),
            submitted,
            rotation
        );
    }

    /**
     * Mean of the points; callers pass only non-empty lists.
     */
    private static PointF center(List<PointF> values) {
        float x = 0f;
        float y = 0f;
        for (PointF point : values) {
            x += point.x;
            y += point.y;
        }
        return new PointF(x / values.size(), y / values.size());
    }
}
