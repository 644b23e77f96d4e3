package com.fenmenix.wawuh;

/**
 * Draws accessory and fun stickers on the tracked face. The sticker art is not part of the app, so
 * each sticker is a placeholder: one solid shape in a colour of its own, placed and sized from the
 * face anchors in the face's own direction, blended in as an ARGB overlay.
 */
public final class WawuhStickers {
    private static final int ELLIPSE = 0;
    private static final int RECT = 1;
    private static final int TRIANGLE = 2;

    private static final int EYES = 0;
    private static final int TOP = 1;
    private static final int NOSE = 2;
    private static final int LIP = 3;
    private static final int CHEEKS = 4;

    /**
     * id, then place, shape, ARGB colour, lift above the place and half width and half height, the
     * last three in eye distances.
     */
    private static final Object[][] STICKERS = {
        {"kacamata-hitam", EYES, RECT, 0xF0101010, 0f, 1.0f, .28f},
        {"kacamata-bulat", EYES, ELLIPSE, 0xE0A0522D, 0f, 1.0f, .40f},
        {"telinga-kucing", TOP, TRIANGLE, 0xF0FF9EC4, .45f, 1.1f, .45f},
        {"topi-beruang", TOP, ELLIPSE, 0xF08B5A2B, .35f, 1.2f, .55f},
        {"mahkota", TOP, RECT, 0xF0FFC800, .40f, .8f, .35f},
        {"halo", TOP, ELLIPSE, 0xE0FFF59D, .80f, 1.0f, .18f},
        {"hati-pipi", CHEEKS, ELLIPSE, 0xD0E0245E, 0f, .28f, .24f},
        {"anjing", NOSE, ELLIPSE, 0xF0302018, 0f, .40f, .28f},
        {"badut", NOSE, ELLIPSE, 0xF0FF2020, 0f, .32f, .32f},
        {"kumis", LIP, RECT, 0xF04A2C17, 0f, .60f, .12f},
        {"pipi-anime", CHEEKS, ELLIPSE, 0xC0FF8FB0, 0f, .35f, .12f},
    };

    private int[] overlay = new int[0];

    /** Returns true when it drew; an unknown id or a face without anchors draws nothing. */
    public boolean draw(String id, WawuhFaceRegions regions, int width, int height,
                        byte[] y, byte[] u, byte[] v) {
        float[] a = regions.anchors;
        if (a == null) return false;
        for (Object[] sticker : STICKERS) {
            if (!sticker[0].equals(id)) continue;
            float leftX = a[WawuhFaceRegions.ANCHOR_EYE_LEFT] * width;
            float leftY = a[WawuhFaceRegions.ANCHOR_EYE_LEFT + 1] * height;
            float axisX = a[WawuhFaceRegions.ANCHOR_EYE_RIGHT] * width - leftX;
            float axisY = a[WawuhFaceRegions.ANCHOR_EYE_RIGHT + 1] * height - leftY;
            float eyes = (float) Math.sqrt(axisX * axisX + axisY * axisY);
            if (!(eyes >= 1f)) return false;
            axisX /= eyes;
            axisY /= eyes;
            // Up is the eye line turned a quarter toward the forehead, so it turns with the face.
            float upX = axisY;
            float upY = -axisX;
            float[] places;
            switch ((int) sticker[1]) {
                case EYES:
                    places = new float[] {
                        (a[WawuhFaceRegions.ANCHOR_EYE_LEFT] + a[WawuhFaceRegions.ANCHOR_EYE_RIGHT]) / 2,
                        (a[WawuhFaceRegions.ANCHOR_EYE_LEFT + 1] + a[WawuhFaceRegions.ANCHOR_EYE_RIGHT + 1]) / 2
                    };
                    break;
                case TOP:
                    places = new float[] {a[WawuhFaceRegions.ANCHOR_TOP], a[WawuhFaceRegions.ANCHOR_TOP + 1]};
                    break;
                case NOSE:
                    places = new float[] {a[WawuhFaceRegions.ANCHOR_NOSE], a[WawuhFaceRegions.ANCHOR_NOSE + 1]};
                    break;
                case LIP:
                    places = new float[] {
                        (a[WawuhFaceRegions.ANCHOR_NOSE] + a[WawuhFaceRegions.ANCHOR_MOUTH]) / 2,
                        (a[WawuhFaceRegions.ANCHOR_NOSE + 1] + a[WawuhFaceRegions.ANCHOR_MOUTH + 1]) / 2
                    };
                    break;
                default:
                    places = new float[] {
                        a[WawuhFaceRegions.ANCHOR_CHEEK_LEFT], a[WawuhFaceRegions.ANCHOR_CHEEK_LEFT + 1],
                        a[WawuhFaceRegions.ANCHOR_CHEEK_RIGHT], a[WawuhFaceRegions.ANCHOR_CHEEK_RIGHT + 1]
                    };
            }
            float lift = (float) sticker[4] * eyes;
            float halfWidth = (float) sticker[5] * eyes;
            float halfHeight = (float) sticker[6] * eyes;
            for (int i = 0; i < places.length; i += 2) {
                shape((int) sticker[2], (int) sticker[3],
                    places[i] * width + upX * lift, places[i + 1] * height + upY * lift,
                    axisX, axisY, upX, upY, halfWidth, halfHeight, width, height, y, u, v);
            }
            return true;
        }
        return false;
    }

    /** Fills one shape centred at (cx, cy) in the frame, its width along the axis. */
    private void shape(int shape, int color, float cx, float cy, float axisX, float axisY,
                       float upX, float upY, float halfWidth, float halfHeight,
                       int width, int height, byte[] y, byte[] u, byte[] v) {
        int reach = (int) Math.ceil(Math.sqrt(halfWidth * halfWidth + halfHeight * halfHeight));
        int ox = Math.round(cx) - reach;
        int oy = Math.round(cy) - reach;
        int size = reach * 2 + 1;
        if (overlay.length < size * size) overlay = new int[size * size];
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                float dx = ox + column - cx;
                float dy = oy + row - cy;
                float s = (dx * axisX + dy * axisY) / halfWidth;
                float t = (dx * upX + dy * upY) / halfHeight;
                boolean inside;
                if (shape == ELLIPSE) inside = s * s + t * t <= 1f;
                else if (shape == RECT) inside = Math.abs(s) <= 1f && Math.abs(t) <= 1f;
                // Apex up: full width at the bottom edge, none at the top.
                else inside = Math.abs(t) <= 1f && Math.abs(s) <= (1f - t) / 2f;
                overlay[row * size + column] = inside ? color : 0;
            }
        }
        WawuhFx.blend(overlay, size, size, ox, oy, width, height, y, u, v);
    }
}
