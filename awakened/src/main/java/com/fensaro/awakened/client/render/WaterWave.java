/*
 * Holds the colour look of a wave surface as an immutable record; the two-argument constructor and
 * withAlpha derive variants without changing the original.
 */
package com.fensaro.awakened.client.render;

/**
 * Colour settings for a water wave surface.
 */
public final class WaterWave {
    private WaterWave() {
    }

    /** Surface colour and opacity, with separate deep and crest colours. */
    public record Look(int rgb, float alpha, int deepRgb, int crestRgb) {
        /** One colour for surface, deep and crest. */
        public Look(int rgb, float alpha) {
            this(rgb, alpha, rgb, rgb);
        }

        public Look withAlpha(float a) {
            return new Look(rgb, a, deepRgb, crestRgb);
        }
    }

}
