/*
 * Holds the client's copy of four aero flags. They are written together by set and cleared by
 * reset, and the surf controller polls them each tick to decide when surf control applies or ends.
 */
package com.fensaro.awakened.client;

public final class AeroClientState {
    private static boolean armed;
    private static boolean flying;
    private static boolean gliding;
    private static boolean forcedGliding;

    private AeroClientState() {
    }

    public static boolean armed() {
        return armed;
    }

    public static boolean flying() {
        return flying;
    }

    public static boolean gliding() {
        return gliding;
    }

    public static boolean forcedGliding() {
        return forcedGliding;
    }

    /**
     * All four flags are replaced at once, so a caller must pass the current value of every flag,
     * not just the one that changed.
     */
    public static void set(boolean armedNow, boolean flyingNow, boolean glidingNow, boolean forcedNow) {
        armed = armedNow;
        flying = flyingNow;
        gliding = glidingNow;
        forcedGliding = forcedNow;
    }

    public static void reset() {
        armed = false;
        flying = false;
        gliding = false;
        forcedGliding = false;
    }
}
