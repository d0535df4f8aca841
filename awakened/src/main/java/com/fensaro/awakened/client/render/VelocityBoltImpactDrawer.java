package com.fensaro.awakened.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * The velocity bolt's impact: a starburst of rays plus short lightning strands at the struck point.
 *
 * <ul>
 *   <li><b>The hard snap.</b> Fast attack, lingering tail - the rays reach full length within
 *       {@link #SNAP_TICKS} (ease-out cubic) and fade over {@link #BURST_LIFE};
 *   <li><b>Single-buffer light.</b> Rays and strands ride {@link VfxDraw#additive}, one buffer for the
 *       whole impact;
 *   <li><b>Forward bias</b> ({@link #BIAS}) keeps the sweep aimed <i>out</i> of the struck face.
 * </ul>
 */
final class VelocityBoltImpactDrawer {

    /** Base starburst rays; each charge step adds one. */
    private static final int STREAKS_BASE = 14;
    private static final int TOP_GEAR = 5, CHARGE_STEPS = 2;
    private static final float LEN_MIN = 0.8f, LEN_MAX = 2.0f;
    /** Ticks for the rays to reach full length. */
    private static final float SNAP_TICKS = 2f;
    /** Starburst life in ticks. */
    private static final float BURST_LIFE = 8f;
    /** Forward component so the starburst sweeps out of the struck face rather than spinning in plane. */
    private static final float BIAS = 0.9f;
    /** Ray half-width at the root (tapering to nothing at the tip), and the share of each ray left empty
     *  near the centre. */
    private static final float ROOT_HALF = 0.060f, ROOT_DETACH = 0.100f;
    private static final float ROOT_ALPHA = 165f, TIP_ALPHA = 150f;
    /** Short lightning strands around the impact point. */
    private static final int STRANDS_MIN = 3, STRANDS_MAX = 5;
    private static final float STRAND_LIFE = 6f;
    private static final float STRAND_SPAWN_RADIUS = 0.35f;
    private static final float STRAND_LEN_MIN = 0.4f, STRAND_LEN_MAX = 0.9f;
    private static final int STRAND_SEGS_MIN = 3, STRAND_SEGS_MAX = 4;
    private static final float STRAND_HALF = 0.012f;
    private static final float STRAND_JITTER = 0.25f, STRAND_ALPHA = 150f;
    private static final float STRAND_LIFT = 0.05f;
    /** Ticks per jitter window: the strands re-seed each window. */
    private static final float JITTER_WINDOW_TICKS = 2f;

    private VelocityBoltImpactDrawer() {}

    static void draw(PoseStack ps, VfxDraw.Sink sink, VfxRenderState state, float life) {
        float age = state.ageInTicks - state.delay;
        // Nothing is drawn until the delay has passed.
        if (age < 0f) return;
        // Charge is clamped to 0..7, so the starburst has 14 to 21 rays.
        int charge = Math.max(0, Math.min(7, Math.round(state.scale)));

        float in = state.intensity;
        int seed = state.seed;
        int hot = VfxColor.core(state.color, state.color2, 0.8f);
        int body = state.color;

        VfxDraw.additive(ps, sink, (pose, vc) -> {
            // Rays and strands share one additive buffer.
            starburst(pose, vc, age, STREAKS_BASE + charge, in, seed, hot, body);
            strands(pose, vc, age, in, seed, hot, body);
        });
    }

    private static void starburst(PoseStack.Pose pose, VertexConsumer vc, float age, int count,
                                  float in, int seed, int hotRgb, int bodyRgb) {
        if (age >= BURST_LIFE) return;
        float t = age / BURST_LIFE;
        // The fade is quadratic: at half the burst's life alpha is a quarter of full.
        float fade = (1f - t) * (1f - t);
        // Rays grow out fast, then fade quadratically over the burst's life.
        float grow = AnimEnvelopes.easeOutCubic(age / SNAP_TICKS);
        int rootArgb = VfxColor.argb(VfxDraw.ia(ROOT_ALPHA * fade, in), hotRgb);
        int tipArgb  = VfxColor.argb(VfxDraw.ia(TIP_ALPHA * fade, in), bodyRgb);

        for (int i = 0; i < count; i++) {
            // Forward-biased sphere: z+BIAS so the sweep reads out of the struck face; stable per
            // ray across the burst's life.
            float z = VelocityStreaks.signed(seed, i, 61);
            float phi = VelocityStreaks.noise(seed, i, 62) * Mth.TWO_PI;
            float ring = Mth.sqrt(Math.max(0f, 1f - z * z));
            // Adding BIAS to z before normalizing tips every ray toward +z, out of the struck
            // face.
            Vector3f dir = new Vector3f(ring * Mth.cos(phi), ring * Mth.sin(phi), z + BIAS).normalize();
            float len = Mth.lerp(VelocityStreaks.noise(seed, i, 63), LEN_MIN, LEN_MAX) * grow;
            // The root sits at 10% of the ray length, leaving the centre empty.
            Vector3f root = new Vector3f(dir).mul(ROOT_DETACH * len);
            Vector3f tip = new Vector3f(dir).mul(len);
            VelocityStreaks.streak(pose, vc, root, tip, ROOT_HALF, 0f, rootArgb, tipArgb);
        }
    }

    private static void strands(PoseStack.Pose pose, VertexConsumer vc, float age, float in,
                                int seed, int hotRgb, int bodyRgb) {
        if (age >= STRAND_LIFE) return;
        float fade = 1f - age / STRAND_LIFE;
        // The strand shapes re-seed every jitter window.
        int window = seed * 31 + (int) (age / JITTER_WINDOW_TICKS);
        // The count depends only on the seed, so it stays fixed for the whole impact (3 to 5). The
        // min caps noise at 1.
        int count = STRANDS_MIN + (int) (VelocityStreaks.noise(seed, 0, 71) * (STRANDS_MAX - STRANDS_MIN + 1));
        count = Math.min(STRANDS_MAX, count);
        int rootArgb = VfxColor.argb(VfxDraw.ia(STRAND_ALPHA * fade, in), hotRgb);
        // Tip alpha is 0, so each strand fades out along its length.
        int tipArgb = VfxColor.argb(0, bodyRgb); // fades to transparent at the tip

        for (int s = 0; s < count; s++) {
            float startAng = VelocityStreaks.noise(window, s, 72) * Mth.TWO_PI;
            float startR = VelocityStreaks.noise(window, s, 73) * STRAND_SPAWN_RADIUS;
            float runAng = VelocityStreaks.noise(window, s, 74) * Mth.TWO_PI;
            float len = Mth.lerp(VelocityStreaks.noise(window, s, 75), STRAND_LEN_MIN, STRAND_LEN_MAX);
            // Start near the centre, just behind the struck face, and run across it.
            Vector3f root = new Vector3f(Mth.cos(startAng) * startR, Mth.sin(startAng) * startR, -STRAND_LIFT);
            Vector3f tip = new Vector3f(root).add(Mth.cos(runAng) * len, Mth.sin(runAng) * len, 0f);
            int segs = STRAND_SEGS_MIN + (int) (VelocityStreaks.noise(window, s, 76)
                    * (STRAND_SEGS_MAX - STRAND_SEGS_MIN + 1));
            VelocityStreaks.lightning(pose, vc, root, tip, STRAND_HALF, Math.min(4, segs), STRAND_JITTER,
                    window * 7919 + s, rootArgb, tipArgb);
        }
    }

}
