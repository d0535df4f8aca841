package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.velocity.VelocityPalette;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Shared rendering for the "gathering static" charge, used by both views. Strand count, core size
 * and alpha scale with the charge fraction; strand reach shrinks as it fills. Seeded on (seed, window)
 * so the strands hold still for a couple of ticks, then re-rake, with a small per-window flicker.
 *
 * <p>Coordinate space is the hand's: the caller positions the PoseStack at the palm's center,
 * then {@code draw} emits jagged strands out from the palm and a small core with a halo, all additive.
 *
 * <p>Strand directions are sampled on a sphere cap above {@link #UP_ARM_FLOOR}, so the field
 * gathers mostly above the palm.
 */
final class VelocityChargeStatic {
    // Palm center in the hand's local space.
    private static final float HAND_X = -0.06F;
    private static final float HAND_Y = 0.62F;
    private static final float HAND_Z = 0.0F;

    private static final int STRANDS_MIN = 1, STRANDS_MAX = 8;
    private static final float REACH_START = 0.50F, REACH_FULL = 0.32F, REACH_SPREAD = 0.50F;
    // Lowest vertical component a strand direction may take. 0 = pure upper hemisphere; -0.3 lets the
    // tips spread a little (~17°) below horizontal.
    private static final float UP_ARM_FLOOR = -0.3F;
    private static final int STRAND_SEGS = 4;
    private static final float STRAND_JITTER = 0.20F, STRAND_HALF = 0.014F;
    private static final float STRAND_ALPHA_MIN = 0.18F, STRAND_ALPHA_MAX = 0.65F;
    private static final float STRAND_FAR_ALPHA = 0.45F;
    private static final float CORE_MIN = 0.012F, CORE_MAX = 0.10F;
    private static final float CORE_ALPHA_MIN = 0.30F, CORE_ALPHA_MAX = 0.60F;
    private static final float HALO_RADIUS_MUL = 1.8F;
    private static final float HALO_ALPHA_MIN = 0.14F, HALO_ALPHA_MAX = 0.45F;
    private static final int SPHERE_RINGS = 4, SPHERE_SEGS = 8;
    private static final float WINDOW_TICKS = 2.0F;
    private static final float FLICKER = 0.15F;
    private static final float TWO_PI = 6.2831855F;

    private VelocityChargeStatic() {}

    /** PoseStack translated to the palm center, local y up, {@code side} +1 = right hand. */
    static void palm(PoseStack ps, float side) {
        // side mirrors only the X offset, so the left hand (-1) gets the palm on the opposite side
        // of the arm.
        ps.translate(side * HAND_X, HAND_Y, HAND_Z);
    }

    static void draw(PoseStack ps, VfxDraw.Sink sink, VelocityPalette palette,
                     float charge, float age, int seed) {
        float pour = Mth.clamp(charge, 0.0F, 1.0F);
        // Truncating puts every 2 ticks in one window, e.g. ages 4.0 to 5.99 are all window 2, so
        // the strands hold still and re-rake at age 6.
        int window = (int) (age / WINDOW_TICKS);
        // One flicker value per window, multiplied into every alpha below, so the whole field dims
        // or brightens together.
        float flicker = 1.0F + FLICKER * VelocityStreaks.signed(seed, window, 119);

        // Math.round rounds half up: charge 0 gives 1 strand, 0.5 gives round(4.5) = 5, and full
        // charge gives 8.
        int strands = Math.round(Mth.lerp(pour, STRANDS_MIN, STRANDS_MAX));
        // Reach falls as charge rises, from 0.50 at empty to 0.32 at full, so the field tightens
        // as it fills.
        float reach = Mth.lerp(pour, REACH_START, REACH_FULL);
        float alphaHand = Mth.lerp(pour, STRAND_ALPHA_MIN, STRAND_ALPHA_MAX) * flicker;
        // Strand tips fade to 45% of the alpha at the palm.
        float alphaFar = alphaHand * STRAND_FAR_ALPHA;
        float core = Mth.lerp(pour, CORE_MIN, CORE_MAX);
        float coreAlpha = Mth.lerp(pour, CORE_ALPHA_MIN, CORE_ALPHA_MAX) * flicker;

        int handCol = col(alphaHand, palette.hot());
        int farCol = col(alphaFar, palette.body());
        int coreCol = col(coreAlpha, palette.hot());
        // The halo takes the body hue, the core the hot one.
        int haloCol = col(Mth.lerp(pour, HALO_ALPHA_MIN, HALO_ALPHA_MAX) * flicker, palette.body());

        VfxDraw.additive(ps, sink, (pose, vc) -> {
            Vector3f hand = new Vector3f(); // palm center = local origin (PoseStack already positioned)
            for (int i = 0; i < strands; i++) {
                // Unit vector on the sphere cap with u in [UP_ARM_FLOOR, 1]; a uniform u with
                // r = sqrt(1 - u²) covers the cap area uniformly (no pole clustering).
                float u = Mth.lerp(VelocityStreaks.noise(seed, window, i * 3 + 1), UP_ARM_FLOOR, 1.0F);
                float phi = VelocityStreaks.noise(seed, window, i * 3 + 2) * TWO_PI;
                // max keeps the sqrt argument non-negative if float rounding pushes u² just past
                // 1.
                float r = Mth.sqrt(Math.max(0.0F, 1.0F - u * u));
                // Per-strand length varies around the charge-dependent reach.
                float len = reach * (1.0F + REACH_SPREAD
                        * VelocityStreaks.signed(seed, window, i * 3 + 3) * 0.5F);
                Vector3f far = new Vector3f(r * Mth.cos(phi), u, r * Mth.sin(phi)).mul(len);
                // The jitter seed mixes seed, window and strand index, so each strand has its own
                // zigzag and it re-rakes with the window.
                VelocityStreaks.lightning(pose, vc, hand, far, STRAND_HALF, STRAND_SEGS, STRAND_JITTER,
                        seed * 31 + window * 7 + i, handCol, farCol);
            }
            // Halo first, so the core's bright center layers on top.
            VfxGeometry.sphere(pose, vc, 0.0F, core * HALO_RADIUS_MUL, SPHERE_RINGS, SPHERE_SEGS, haloCol);
            // The core at the palm center.
            VfxGeometry.sphere(pose, vc, 0.0F, core, SPHERE_RINGS, SPHERE_SEGS, coreCol);
        });
    }

    /** Packs {@code rgb} with the given alpha, clamped to 0..1. */
    private static int col(float alpha, int rgb) {
        // Flicker can push alpha above its max, so it is clamped before being scaled to 0..255.
        return VfxColor.argb(java.lang.Math.round(Mth.clamp(alpha, 0.0F, 1.0F) * 255.0F), rgb);
    }
}
