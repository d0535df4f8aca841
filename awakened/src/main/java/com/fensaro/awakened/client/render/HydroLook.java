/*
 * Turns HydroPalette colours and opacities into the paint and wave looks that the water renderers
 * share, scaling each opacity by the same factor of 0.8.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.hydro.HydroPalette;

/**
 * Hydro paint recipes built from {@link HydroPalette}, shared by the water renderers.
 */
final class HydroLook {

    private HydroLook() {
    }

    /**
     * The surface paint for {@code wet} water, with its alpha scaled by {@code fade}.
     */
    static WaterMesh.Paint paint(boolean wet, float fade, int light) {
        return WaterMesh.Paint.of(HydroPalette.rgb(wet), 0.8f * HydroPalette.opacity(wet) * fade, light);
    }

    /**
     * The paint for line ribbons.
     */
    static WaterMesh.Paint linePaint(boolean wet, int light) {
        return WaterMesh.Paint.of(HydroPalette.rgb(wet), 0.8f * HydroPalette.lineOpacity(wet), light);
    }

    /**
     * The wave body look for {@code wet} water.
     */
    static WaterWave.Look body(boolean wet) {
        return new WaterWave.Look(HydroPalette.bodyRgb(wet), 0.8f * HydroPalette.bodyOpacity(wet),
                HydroPalette.bodyDeepRgb(wet), HydroPalette.bodyCrestRgb(wet));
    }

    /**
     * The wave body look from a render state's colour and intensity.
     */
    static WaterWave.Look body(VfxRenderState st) {
        // The deep and crest colours cannot come from the state, so they are chosen by testing
        // whether the state's colour is the wet body colour.
        boolean wet = wet(st);
        return new WaterWave.Look(st.color, 0.8f * st.intensity, HydroPalette.bodyDeepRgb(wet), HydroPalette.bodyCrestRgb(wet));
    }

    /**
     * Whether the state's colour is the wet body colour.
     */
    static boolean wet(VfxRenderState st) {
        // Only the low 24 colour bits are compared, so any alpha byte in either value is ignored.
        return (st.color & 0xFFFFFF) == (HydroPalette.bodyRgb(true) & 0xFFFFFF);
    }
}
