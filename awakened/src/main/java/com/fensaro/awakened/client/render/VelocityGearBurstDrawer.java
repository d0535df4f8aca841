package com.fensaro.awakened.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Vector3f;

/**
 * Gear burst: a fan of additive streaks flung outward from the player, each a wide body stroke
 * with a short hot core stroke on top. Each stroke's root sits detached from the origin at a
 * quarter of its length, so the burst reads as thrown clear rather than growing from the center.
 *
 * <p>The shift direction picks the count and facing: shifting up (secondary.y ≥ 0) gives 12 streaks
 * with the fan centered at 180°, shifting down gives 6 streaks centered at 0°. Streaks grow in over
 * {@link #GROW_TICKS}, hold, then fade out over the last part of the effect's life.
 */
final class VelocityGearBurstDrawer {
    private static final int STREAKS_UP = 12;   // shifting up
    private static final int STREAKS_DOWN = 6;  // shifting down
    private static final float LENGTH_MIN = 0.8F, LENGTH_MAX = 1.6F; // streak length (blocks)
    private static final float SCALE_FOLLOW = 0.3F; // how much the streak size follows the effect scale
    private static final float FAN_DEG = 300.0F; // horizontal spread of the fan
    private static final float FAN_JITTER_DEG = 12.0F;
    private static final float ELEV_MIN_DEG = 6.0F, ELEV_MAX_DEG = 38.0F; // elevation range above horizontal
    private static final float BIAS_LENGTH = 0.5F; // extra length on the streaks facing the fan center (0..1 bias × this)
    private static final float GROW_TICKS = 1.5F; // grow-in time
    // Distance the stroke's root sits out from the origin, as a fraction of the stroke's length.
    private static final float ROOT_DETACH = 0.25F;
    // Fraction of the life the burst holds at full strength before fading out.
    private static final float FADE_START = 0.3F;
    private static final float BODY_HALF = 0.07F, CORE_HALF = 0.025F; // body + hot-core stroke half widths
    private static final float CORE_LENGTH = 0.7F; // the bright core runs this fraction of the way to the tip
    private static final float BODY_ALPHA = 110.0F, CORE_ALPHA = 180.0F; // alpha caps at unity intensity
    private static final float ROOT_Y = 0.06F; // height offset of the streaks

    private VelocityGearBurstDrawer() {}

    static void draw(PoseStack poseStack, VfxDraw.Sink sink, VfxRenderState state, float life) {
        float age = state.ageInTicks - state.delay;
        // The shift direction picks the streak count and the fan's facing.
        boolean shiftUp = state.secondary.y >= 0.0;
        int count = shiftUp ? STREAKS_UP : STREAKS_DOWN;
        float grow = VelocityStreaks.easeOut(age / GROW_TICKS);
        // 1 for the first FADE_START of life, then the fade out.
        float fadeT = life <= FADE_START ? 0.0F : (life - FADE_START) / (1.0F - FADE_START);
        float env = 1.0F - VelocityStreaks.easeOut(fadeT);
        // No geometry is emitted once the burst is nearly invisible or has barely started growing.
        if (env <= 0.01F || grow <= 0.01F) return;

        int bodyA = VfxDraw.ia(BODY_ALPHA * env, state.intensity);
        int coreA = VfxDraw.ia(CORE_ALPHA * env, state.intensity);
        // Body runs hot → base color; the core runs hot → transparent.
        int hot = VfxColor.core(state.color, state.color2, 0.8F);
        int bodyRoot = VfxColor.argb(bodyA, hot);
        int bodyTip = VfxColor.argb(bodyA, state.color);
        int coreRoot = VfxColor.argb(coreA, hot);
        // Alpha 0 at the tip, so the core stroke fades out along its length.
        int coreTip = VfxColor.argb(0, hot); // bright at the root, gone by the tip
        // scale 1 gives 1.0 and scale 0 gives 0.7, so the streak size follows only 30% of the
        // effect scale.
        float sizeScale = 0.7F + SCALE_FOLLOW * state.scale;
        float kickDeg = shiftUp ? 180.0F : 0.0F; // fan center azimuth: 180° = -Z, 0° = +Z
        int seed = state.seed;
        VfxDraw.additive(poseStack, sink, (pose, vc) -> {
            for (int k = 0; k < count; k++) {
                // e.g. count 6: k = 0 gives 0.5/6 - 0.5 ≈ -0.417, which is -125° from the fan
                // center at 300°.
                float slot = (k + 0.5F) / count - 0.5F;                  // -0.5..0.5 across the fan
                // A 300° fan leaves a 60° gap opposite the fan center.
                float azDeg = kickDeg + slot * FAN_DEG + VelocityStreaks.signed(k, 1, seed) * FAN_JITTER_DEG;
                float elDeg = ELEV_MIN_DEG + (ELEV_MAX_DEG - ELEV_MIN_DEG) * VelocityStreaks.noise(k, 2, seed);
                double az = Math.toRadians(azDeg);
                double el = Math.toRadians(elDeg);
                float backness = 0.5F + 0.5F * (float) Math.cos(Math.toRadians(azDeg - kickDeg)); // 1 at fan center, 0 opposite
                float len = (LENGTH_MIN + (LENGTH_MAX - LENGTH_MIN) * VelocityStreaks.noise(k, 3, seed)) * sizeScale;
                // A streak at the fan center (backness 1) is up to 1.5× its base length, and grow
                // scales all streaks in from zero.
                float radius = len * (1.0F + BIAS_LENGTH * backness) * grow;
                // Unit vector: at az 0 it points to +Z, and elevation lifts it toward +Y.
                Vector3f dir = new Vector3f((float) (Math.sin(az) * Math.cos(el)), (float) Math.sin(el),
                        (float) (Math.cos(az) * Math.cos(el)));
                // The root sits ROOT_DETACH of the way to the tip, detached from the origin.
                Vector3f root = new Vector3f(dir).mul(radius * ROOT_DETACH).add(0.0F, ROOT_Y, 0.0F);
                Vector3f tip = new Vector3f(dir).mul(radius).add(0.0F, ROOT_Y, 0.0F);
                // The core ends 70% of the way from the root to the tip, so the body stroke shows
                // past it.
                Vector3f coreTipPt = new Vector3f(root).lerp(tip, CORE_LENGTH);
                // Wide body stroke under a shorter hot core.
                VelocityStreaks.streak(pose, vc, root, tip, BODY_HALF * sizeScale, 0.0F, bodyRoot, bodyTip);
                VelocityStreaks.streak(pose, vc, root, coreTipPt, CORE_HALF * sizeScale, 0.0F, coreRoot, coreTip);
            }
        });
    }
}
