/*
 * Holds the active call video effects as an immutable snapshot. configure checks each requested id
 * against fixed lists and swaps in a new instance, and renderers read it through current(). The
 * fields of one snapshot always belong together, because each configure replaces the whole object.
 */
package com.fenmenix.wawuh;

/**
 * Current call-wide effect settings; replaced as a whole by {@link #configure}.
 * Unknown ids are dropped to null.
 */
public final class WawuhEffects {
    public static final String[] ACCESSORIES = {
        "kacamata-hitam", "kacamata-bulat", "telinga-kucing", "topi-beruang", "mahkota", "halo", "hati-pipi"
    };
    public static final String[] BACKGROUNDS = { "blur", "studio", "senja", "malam", "pantai", "neon" };
    public static final String[] FUN = { "mata-besar", "anjing", "badut", "kumis", "pipi-anime" };

    public final WawuhBeautyKernel.Style look;
    public final String accessory;
    public final String background;
    public final String fun;

    WawuhEffects(final WawuhBeautyKernel.Style look, final String accessory,
                 final String background, final String fun) {
        this.look = look;
        this.accessory = accessory;
        this.background = background;
        this.fun = fun;
    }

    /**
     * Returns the list's own string when id is listed, and null otherwise.
     */
    private static String pick(final String id, final String[] set) {
        if (id == null) return null;
        for (final String s : set) if (s.equals(id)) return s;
        return null;
    }

    /**
     * volatile lets threads that read current() see a configure from another thread without
     * locking.
     */
    private static volatile WawuhEffects current =
        new WawuhEffects(null, null, null, null);

    public static void configure(final String look, final String accessory,
                                 final String background, final String fun) {
        WawuhBeautyKernel.Style picked = null;
        if (look != null) {
            // Matches Style by its name field. If several styles share a name, the last one in ALL
            // wins.
            for (final WawuhBeautyKernel.Style s : WawuhBeautyKernel.Style.ALL) {
                if (s.name.equals(look)) picked = s;
            }
        }
        current = new WawuhEffects(picked, pick(accessory, ACCESSORIES),
            pick(background, BACKGROUNDS), pick(fun, FUN));
    }

    public static WawuhEffects current() { return current; }

    /** True when anything needs the face-landmark stage. */
    public boolean needsFace() {
        // Any non-null field, background included, needs face landmarks.
        return look != null || accessory != null || fun != null || background != null;
    }

    public boolean any() {
        return look != null || accessory != null || background != null || fun != null;
    }
}
