package com.fensaro.awakened.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;

/**
 * A brief, fast "crack": a crown of stacked chevrons, each four arms fanning back from an apex on the
 * {@code z} axis, launched forward along {@code +z} by {@link #SHOOT_DISTANCE} over {@link #SHOOT_TICKS} ticks.
 *
 * <p>A small seeded bundle of jagged lightning bolts sprays out from the axis at the crown's current offset,
 * re-seeded every {@link #JITTER_WINDOW_TICKS} ticks so the bundle flickers.
 *
 * <p>Everything derives from the seed, the effect's age and its life fraction; alpha fades to 0 after
 * {@link #FADE_START} of the life.
 */
final class VelocitySonicCrackDrawer {
    private VelocitySonicCrackDrawer() {}

    /** Crown chevron layers, narrow->wide, each mounted at {@code CHEVRON_START_Z[i] * scale}. */
    private static final float[] CHEVRON_WIDTHS = { 0.6f, 1.0f, 1.4f }; // total arm-to-arm span, blocks
    private static final float[] CHEVRON_START_Z = { 0f, -0.22f, -0.44f }; // blocks per unit scale, stacks the layers
    /** How far the whole crown launches forward over the effect. */
    private static final float SHOOT_DISTANCE = 1.3f;
    private static final float SHOOT_TICKS = 4f;
    /** Each chevron arm bends this many degrees off the view axis. */
    private static final float ARM_DEG = 32f;
    private static final float ARM_HALF = 0.05f; // arm streak half-width, blocks
    /** Successive chevron layers thin slightly. */
    private static final float ARM_THIN_PER_STEP = 0.15f;

    /** Lightning bundle: a few jagged bolts spraying out from the axis. */
    private static final int BOLTS_MIN = 4;
    private static final int BOLTS_MAX = 6;
    private static final float BOLT_LEN_MIN = 0.5f; // blocks (scaled)
    private static final float BOLT_LEN_MAX = 0.9f;
    private static final int BOLT_SEGS_MIN = 3;     // jagged segments per bolt
    private static final int BOLT_SEGS_MAX = 4;
    private static final float BOLT_HALF = 0.015f;   // bolt thickness, blocks (scaled)
    private static final float BOLT_JITTER = 0.18f;  // lightning jitter
    private static final float BOLT_BACK_LEAN = 0.6f; // max spray lean toward -z
    private static final float BOLT_TIP_LIGHTEN = 0.15f;

    private static final float JITTER_WINDOW_TICKS = 2f; // re-seed the bolt bundle every 2 ticks
    private static final float FADE_START = 0.25f;

    private static final float CHEVRON_ALPHA = 140f; // peak chevron alpha before life fade
    private static final float BOLT_ALPHA = 150f;   // peak bolt alpha before life fade

    static void draw(PoseStack poseStack, VfxDraw.Sink sink, VfxRenderState state, float life) {
        float age = state.ageInTicks - state.delay;
        // Alpha holds at 1 for the first quarter of the life, then eases to 0 over the rest; fadeT
        // is 0.5 at life 0.625.
        float fadeT = life <= FADE_START ? 0f : (life - FADE_START) / (1f - FADE_START);
        float alpha = 1f - VelocityStreaks.easeOut(fadeT);
        // The whole draw is skipped once it is nearly invisible.
        if (alpha <= 0.01f) return;

        float s = state.scale;
        // Crown offset along +z; the ease input reaches 1 at SHOOT_TICKS.
        float shoot = SHOOT_DISTANCE * s * VelocityStreaks.easeOut(age / SHOOT_TICKS);
        int chevA = VfxDraw.ia(CHEVRON_ALPHA * alpha, state.intensity);
        int boltA = VfxDraw.ia(BOLT_ALPHA * alpha, state.intensity);
        int hot = VfxColor.core(state.color, state.color2, 0.8f);
        int apexCol = VfxColor.argb(chevA, hot);            // hot chevron apex
        int tipCol = VfxColor.argb(chevA, state.color);     // body colour at the arm ends
        int boltRoot = VfxColor.argb(boltA, hot);           // bolt roots hot
        int boltTip = VfxColor.argb(boltA, VfxColor.lighten(state.color, BOLT_TIP_LIGHTEN));

        // Jitter window: re-seeded every JITTER_WINDOW_TICKS, held between.
        int window = state.seed * 31 + (int) (age / JITTER_WINDOW_TICKS);
        // The raw seed fixes only the bolt count, so the count is stable for the whole effect
        // while directions, lengths and segments change per window.
        int seed = state.seed;

        double sinA = Math.sin(Math.toRadians(ARM_DEG));
        double cosA = Math.cos(Math.toRadians(ARM_DEG));

        VfxDraw.additive(poseStack, sink, (pose, vc) -> {
            // ---- Chevron layers: four arms per layer, fanning back (-z) from an apex on the axis ----
            for (int i = 0; i < CHEVRON_WIDTHS.length; i++) {
                float halfW = CHEVRON_WIDTHS[i] * 0.5f * s;
                // Each arm runs apex->outer so it spans halfW sideways.
                float armLen = (float) (halfW / sinA);
                // Layers thin to 100%, 85% and 70% of ARM_HALF; width stays positive only while
                // ARM_THIN_PER_STEP·i is below 1.
                float armHalf = ARM_HALF * s * (1f - ARM_THIN_PER_STEP * i);

                Vector3f apex = new Vector3f(0f, 0f, CHEVRON_START_Z[i] * s + shoot);
                float dz = (float) (-cosA * armLen); // arms run back along -z
                float dx = (float) (sinA * armLen);
                // Four arms in the ±x and ±y planes form a cross seen down the axis; each tapers
                // to zero width at its tip.
                VelocityStreaks.streak(pose, vc, apex, new Vector3f(apex).add(dx, 0f, dz), armHalf, 0f, apexCol, tipCol);
                VelocityStreaks.streak(pose, vc, apex, new Vector3f(apex).add(-dx, 0f, dz), armHalf, 0f, apexCol, tipCol);
                VelocityStreaks.streak(pose, vc, apex, new Vector3f(apex).add(0f, dx, dz), armHalf, 0f, apexCol, tipCol);
                VelocityStreaks.streak(pose, vc, apex, new Vector3f(apex).add(0f, -dx, dz), armHalf, 0f, apexCol, tipCol);
            }

            // ---- Lightning bundle: jagged bolts from the axis at the current shoot offset, re-seeded per window ----
            Vector3f apex = new Vector3f(0f, 0f, shoot);
            int bolts = BOLTS_MIN + (int) (VelocityStreaks.noise(0, 0, seed) * (BOLTS_MAX - BOLTS_MIN + 1));
            // Keeps the count at 6 even if noise returns exactly 1.
            bolts = Math.min(BOLTS_MAX, bolts);
            for (int b = 0; b < bolts; b++) {
                // Bolt direction: seeded angle around the axis, leaning toward -z by up to BOLT_BACK_LEAN.
                double phi = VelocityStreaks.noise(b, 1, window) * Math.PI * 2.0;
                float reach = (BOLT_LEN_MIN + (BOLT_LEN_MAX - BOLT_LEN_MIN) * VelocityStreaks.noise(b, 2, window)) * s;
                float back = BOLT_BACK_LEAN * VelocityStreaks.noise(b, 3, window);
                // Normalised so reach is the true bolt length whatever the lean.
                Vector3f dir = new Vector3f((float) Math.cos(phi), (float) Math.sin(phi), -back).normalize();
                Vector3f tip = new Vector3f(dir).mul(reach).add(apex);
                // Same clamp as the bolt count: 3 or 4 segments, capped at 4 even if noise returns
                // exactly 1.
                int segs = BOLT_SEGS_MIN + (int) (VelocityStreaks.noise(b, 4, window) * (BOLT_SEGS_MAX - BOLT_SEGS_MIN + 1));
                VelocityStreaks.lightning(pose, vc, apex, tip,
                        BOLT_HALF * s, Math.min(BOLT_SEGS_MAX, segs), BOLT_JITTER,
                        window * 7919 + b, boltRoot, boltTip);
            }
        });
    }
}
