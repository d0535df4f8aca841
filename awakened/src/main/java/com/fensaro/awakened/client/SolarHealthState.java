package com.fensaro.awakened.client;

/**
 * A short window during which the next health drop is treated as benign rather than as damage.
 *
 * Armed with {@link #markBenign()} and consumed once with {@link #consumeBenign()}; otherwise it
 * simply times out.
 */
public final class SolarHealthState {
    private static final long WINDOW_MS = 500;

    /**
     * volatile, so a value written on one thread is seen on another. 0 means closed, since the
     * current time is always past it.
     */
    private static volatile long benignUntil = 0;

    private SolarHealthState() {
    }

    /** Opens the window: a health drop within the next 500 ms is benign. */
    public static void markBenign() {
        // Calling this again while the window is open restarts the 500 ms.
        benignUntil = System.currentTimeMillis() + WINDOW_MS;
    }

    /** If the window is open, consume it and say so. */
    public static boolean consumeBenign() {
        if (System.currentTimeMillis() < benignUntil) {
            // One drop consumes the window; a second drop inside the same 500 ms counts as damage.
            benignUntil = 0;
            return true;
        }
        return false;
    }
}
