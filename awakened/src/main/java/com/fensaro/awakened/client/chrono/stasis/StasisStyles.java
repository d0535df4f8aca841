/*
 * Holds one shared WindUpKeyStyle, created when the class loads; every call to look returns that
 * same instance.
 */
package com.fensaro.awakened.client.chrono.stasis;

/**
 * Picks the {@link StasisStyle} used for stasis.
 */
public final class StasisStyles {
    private StasisStyles() {}

    private static final StasisStyle LOOK = new WindUpKeyStyle();

    public static StasisStyle look() {
        return LOOK;
    }
}
