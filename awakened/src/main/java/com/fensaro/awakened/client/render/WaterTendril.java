/*
 * Draws a water tendril as a chain of cubes along a curved spine between two points. draw builds a
 * sagging arc and wraps it in a Spine that adds a travelling wave and an optional tremble to the
 * centre and shapes the radius. It passes that spine to WaterBlocks.chain, then either caps the
 * growing tip with a larger cube or, once fully laid, adds falling drip cubes. Strain sets how the
 * tendril hangs; the Lab values for cube size, spacing and flow are read through getF on every
 * draw.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.core.Lab;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * A water tendril drawn as a chain of cubes along a sagging arc: it sways, may tremble, and
 * once fully laid sheds falling drips.
 */
final class WaterTendril {
    private WaterTendril() {
    }

    /** Cube size as a multiple of the tendril radius. */
    static final Lab.Value CUBE = Lab.CLIENT.def("hydro.hook.cube", 0.7, 0.2, 1.5, 0.05);
    /** Spacing between cubes along the body. */
    static final Lab.Value GAP = Lab.CLIENT.def("hydro.hook.gap", 0.2, 0.08, 0.6, 0.01);
    /** Speed at which the cubes flow along the body. */
    static final Lab.Value FLOW = Lab.CLIENT.def("hydro.hook.flow", 0.3, 0.0, 1.5, 0.01);
    /** Ticks per drip fall. */
    private static final float DRIP_PERIOD = 9f;
    /**
     * Number of drip cubes; each gets its own position and phase from noise on the seed.
     */
    private static final int DRIPS = 4;
    /** Tremble angular rate, radians per tick. */
    private static final float TREMBLE_RATE = 0.9424778f;
    /** Fraction of the body, from the hand, over which the hand swell fades out. */
    private static final float HAND_END = 0.25f;
    /** Share of body cubes drawn with foam. */
    private static final float FOAM_SHARE = 0.2f;
    /** Foam opacity relative to the water's. */
    private static final float FOAM_ALPHA = 0.5f;

    /** How the tendril hangs: sag per block of length, wave and tremble amplitudes, whether it
     *  narrows in the middle, an extra bow offset, and the radius factor at the hand end. */
    record Strain(float sag, float wave, float tremble, boolean neck, Vector3f bow, float handSwell) {
        /**
         * The hang used by the shorter draw overload: loose sag and wave, no tremble, no neck,
         * full radius at the hand.
         */
        static final Strain SLACK = new Strain(0.07f, 0.07f, 0f, false, new Vector3f(), 1f);

        /** A tight tendril with little sag, a slight tremble and a narrowed middle. */
        static Strain taut(Vector3f bow, float handSwell) {
            return new Strain(0.015f, 0.015f, 0.02f, true, bow, handSwell);
        }
    }

    static void draw(PoseStack.Pose pose, VertexConsumer vc,
                      WaterMesh.Paint paint, Vector3f from, Vector3f to, float tension,
                      float reach, float time, int seed) {
        draw(pose, vc, paint, from, to, tension, reach, time, seed, Strain.SLACK);
    }

    /** Draws the tendril from {@code from} to {@code to}; {@code reach} is the laid-out fraction
     *  and {@code time} drives the sway, tremble and drips. */
    static void draw(PoseStack.Pose pose, VertexConsumer vc,
                      WaterMesh.Paint paint, Vector3f from, Vector3f to, float tension,
                      float reach, float time, int seed,
                      Strain strain) {
        float length = from.distance(to);
        // Too short, or barely laid out, to draw at all.
        if (length < 0.15f || reach <= 0.01f) return;
        // sag grows with length (capped) and deepens as the tendril is laid out
        float sag = Math.min(1.1f, length * strain.sag()) * (0.6f + 0.4f * reach);
        Vector3f bow = new Vector3f(strain.bow()).add(0, -sag, 0);
        // The lambda sets no extra offset along the arc.
        WaterMesh.Spine arc = WaterMesh.Spine.arc(from, to, bow, t -> 0f);
        float phase = WaterMesh.noise01(seed, 0, 1) * Mth.TWO_PI;
        float drawn = Math.min(1f, reach);
        // Base cube scale: the tension argument, which WaterJetComposites fills with the effect
        // scale, times CUBE.
        float hs0 = tension * CUBE.getF();
        final float len = length;
        // horizontal direction across the body, for the tremble
        final float dx = to.x - from.x;
        final float dz = to.z - from.z;
        final float flat = Mth.sqrt(dx * dx + dz * dz);
        // Unit horizontal vector across the body; a nearly vertical tendril falls back to +X.
        final float sx = flat < 1e-3f ? 1f : -dz / flat;
        final float sz = flat < 1e-3f ? 0f : dx / flat;
        WaterMesh.Spine body = new WaterMesh.Spine() {
            @Override
            public Vector3f center(float u) {
                // u spans only the drawn part, so a growing tendril keeps its full shape and wave,
                // compressed.
                float t = u * drawn;
                Vector3f c = arc.center(t);
                float env = Mth.sin(Mth.PI * t);  // 0 at hand (u=0), …, 0 at anchor (u=1)
                c.y += strain.wave() * env * Mth.sin(t * len * 1.30f - time * 0.55f + phase);
                // sideways tremble across the body
                if (strain.tremble() > 0f) {
                    float shake = strain.tremble() * env
                            * (Mth.sin(time * TREMBLE_RATE + phase)
                            + 0.4f * Mth.sin(time * TREMBLE_RATE * 2.7f + t * 5f));
                    // The tremble also lifts the centre by half its sideways amount.
                    c.add(sx * shake, 0.5f * shake, sz * shake);
                }
                return c;
            }

            @Override
            public float radius(float u) {
                float t = u * drawn;
                // Example for taut with hand swell 0.45: t=0 gives 0.8×1.1×0.45 ≈ 0.396, t=0.5
                // gives 0.78, t=1 gives 1.265.
                float shape = 0.80f + 0.35f * t;  // hand → anchor, swelling
                if (strain.neck()) shape *= 0.8f + 0.3f * Math.abs(2f * t - 1f);  // thinner in the middle
                if (strain.handSwell() != 1f)  // blend to the hand swell at the grip
                    shape *= 1f + (strain.handSwell() - 1f) * Math.max(0f, 1f - t / HAND_END);
                return hs0 * shape;
            }
        };
        WaterMesh.Paint foam = paint.foam(paint.opacity() * FOAM_ALPHA);
        // The chain runs only along the laid-out length, and its flow offset advances with time.
        WaterBlocks.chain(pose, vc, paint, foam,
                WaterBlocks.Chain.along(body, len * drawn, GAP.getF())
                        .flowing(time * FLOW.getF())
                        .rough(0.015f, 25f)
                        .foamed(FOAM_SHARE).seeded(seed));
        if (reach < 1f) {
            // body.center(1) is the end of the drawn part, not the target point.
            Vector3f tip = body.center(1f);  // a larger cube caps the still-growing tip
            WaterBlocks.cube(pose, vc, paint, foam, tip.x, tip.y, tip.z, hs0 * 1.6f);
            return;
        }
        // drips falling from the fully laid body
        for (int i = 0; i < DRIPS; i++) {
            // Drips hang from the middle 60% of the body, never the ends.
            float at = 0.2f + 0.6f * WaterMesh.noise01(seed, i, 2);
            // Each drip repeats every 9 ticks, offset by its own noise phase.
            float cyc = (time / DRIP_PERIOD + WaterMesh.noise01(seed, i, 3)) % 1f;
            Vector3f c = body.center(at);
            // The fall is quadratic: 0.4 below at half cycle, 1.6 at the end, while the size
            // shrinks to a quarter of hs0.
            float fall = 1.6f * cyc * cyc;
            float hs = hs0 * 0.5f * (1f - 0.5f * cyc);
            // No foam paint is passed, and each drip starts hs0 below the body centre.
            WaterBlocks.cube(pose, vc, paint, null, c.x, c.y - hs0 - fall, c.z, hs);
        }
    }
}
