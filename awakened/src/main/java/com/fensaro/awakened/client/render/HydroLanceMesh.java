/*
 * Builds the hydro lance from water cubes in lance-local space, with the point at the origin and
 * the shaft running back along −Z. `Dims` turns the charge, wetness and form progress into length
 * and radii. `Paints` turns the water look into water, foam and fleck paints. `spear` places head
 * cubes from the point backward, then chains cubes along a swaying spine for the shaft. `trail`
 * adds loose links behind the butt, and `gather` draws drops flying in onto the shaft. Callers
 * place and orient the local space.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.core.Lab;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Water cubes chaining into a spear: a head of packed cubes at the point and a
 * chained shaft behind it. The dimensions grow with the charge and form fractions,
 * so charging thickens the same form instead of popping.
 */
public final class HydroLanceMesh {
    private HydroLanceMesh() {}

    /**
     * Multiplies the shaft thickness in `Dims` and the drop size in `gather`.
     */
    private static final Lab.Value CUBE = Lab.CLIENT.def("hydro.lance.cube", 1.0, 0.5, 2.0, 0.05);
    /**
     * Scales the shaft sway and the chain roughness; at 0 the shaft stays straight.
     */
    private static final Lab.Value CHURN = Lab.CLIENT.def("hydro.lance.churn", 1.0, 0.0, 3.0, 0.05);

    /**
     * Spacing between shaft links, as a multiple of the shaft radius.
     */
    private static final Lab.Value GAP = Lab.CLIENT.def("hydro.lance.gap", 1.6, 0.8, 3.0, 0.05);

    /**
     * Lengths at charge 0 and charge 1, before the form growth is applied.
     */
    public static final float LEN_TAP = 1.7F;
    public static final float LEN_FULL = 2.4F;
    private static final float SHAFT_TAP = 0.055F;
    private static final float SHAFT_FULL = 0.08F;
    /**
     * The head radius is the shaft radius times this.
     */
    private static final float HEAD_MUL = 1.55F;
    private static final float HEAD_LEN = 0.55F;
    private static final float DRY_THIN = 0.8F;  // dry lances are drawn thinner
    public static final float GRIP_BACK = 0.32F;  // grip offset along the lance

    // Head cube sizes, listed from the rear to the point
    private static final float[] HEAD_STEPS = {0.75F, 1.0F, 0.72F, 0.48F, 0.3F};
    /**
     * Each head centre sits (r + prevR) × 0.85 behind the previous one, closer than the two radii
     * add up to.
     */
    private static final float HEAD_PACK = 0.85F;  // adjacent heads overlap, welding into a ball
    /**
     * Tip foam opacity is the water opacity times this, capped at 1.
     */
    private static final float TIP_FOAM = 0.8F;
    private static final float FLECK_FOAM = 0.35F;  // foam strength of the shaft flecks
    private static final float FLECK_SHARE = 0.18F;  // share of shaft links that foam
    private static final float WET_OPACITY = 0.85F;
    // Tint for dry lances
    private static final int DRY_RGB = 0x9FD4F5;
    private static final float DRY_BOOST = 1.25F;  // dry works at lower opacity, so compensate
    /**
     * Multiplied by time to get the chain's flow offset.
     */
    private static final float FLOW_SPEED = 0.06F;

    /** Lance dimensions. */
    public record Dims(float length, float shaft, float head, float headLen) {
        /** The forming lance starts small and reaches full size at `form` = 1. */
        public static Dims of(float charge, boolean wet, float form) {
            // Defaults to a lance that starts at 35% of its length.
            return of(charge, wet, form, 0.35F);
        }

        /** `startLength` is the length fraction the lance has when it starts forming. */
        public static Dims of(float charge, boolean wet, float form, float startLength) {
            // For example, charge 0, form 0, wet, CUBE 1, start length 0.2: length 1.7 × 0.2 =
            // 0.34, shaft 0.055 × 0.55 ≈ 0.030, head ≈ 0.047, headLen 0.33. At form 1 and charge
            // 1: 2.4, 0.08, 0.124 and 0.55.
            float len = Mth.lerp(charge, LEN_TAP, LEN_FULL);
            float shaft = Mth.lerp(charge, SHAFT_TAP, SHAFT_FULL);
            // Length grows from the start fraction as the lance forms
            float grow = Mth.lerp(form, startLength, 1f);
            // Thickness grows with the form, thinner when dry, scaled by the cube setting
            shaft *= Mth.lerp(form, 0.55f, 1f) * (wet ? 1f : DRY_THIN) * CUBE.getF();
            // The head radius derives from the final shaft radius, so the dry thinning and CUBE
            // scale it as well.
            return new Dims(len * grow, shaft,
                shaft * HEAD_MUL, HEAD_LEN * Mth.lerp(form, 0.6f, 1f));
        }

        /** Scaled copy; scales length AND radii together. */
        public Dims scaled(float k) {
            return new Dims(length * k, shaft * k, head * k, headLen * k);
        }

        /** The lance shortens and thins as its water is drained. */
        public Dims drain(float drained) {
            // The length follows the crumbled curve; the radii thin linearly by up to 30%
            float d = crumbled(drained);
            // For drained = 0.5, the curve gives 0.75, so the length keeps 25% while the radii
            // keep 85%; headLen is left unchanged.
            return new Dims(length * (1f - d), shaft * (1f - 0.3f * drained), head * (1f - 0.3f * drained),
                headLen);
        }
    }

    /** Ease-out curve of a drain fraction, clamped to 0..1: fast at first, slowing
     *  toward the end. */
    public static float crumbled(float drained) {
        float d = Mth.clamp(drained, 0f, 1f);
        // Values are clamped to 0..1 first; 0.5 maps to 0.75.
        return 1f - (1f - d) * (1f - d);
    }

    /** Water, foam and fleck paints for the lance. */
    public record Paints(WaterMesh.Paint water, WaterMesh.Paint foam, WaterMesh.Paint fleck) {
        /** Built from the water look, dimmed by {@code fade}. Wet water is made a bit
         *  more transparent; dry water gets its own tint and a stronger opacity. */
        public static Paints of(boolean wet, float fade, int light) {
            WaterMesh.Paint water = HydroLook.paint(wet, fade, light);
            // Wet keeps its colour at 85% opacity; dry is retinted and its opacity raised by 1.25,
            // capped at 1.
            WaterMesh.Paint mask = wet
                ? water.alpha(water.opacity() * WET_OPACITY)
                : water.tint(DRY_RGB).alpha(Math.min(1f, water.opacity() * DRY_BOOST));
            // Foam strengths follow the water's opacity
            float op = mask.opacity();
            // With opacity 0.85, tip foam is 0.68 and fleck foam about 0.30.
            return new Paints(mask, mask.foam(Math.min(1f, op * TIP_FOAM)), mask.foam(op * FLECK_FOAM));
        }

        /** Same paints with every opacity multiplied by {@code k}. */
        public Paints faded(float k) {
            return new Paints(water.alpha(water.opacity() * k),
                foam.alpha(foam.opacity() * k),
                fleck.alpha(fleck.opacity() * k));
        }
    }

    /** A spear in spear-local space: the head cubes sit at the origin and the shaft
     * runs back along -Z to the full length. */
    public static void spear(PoseStack.Pose pose, VertexConsumer vc, Paints paints, Dims d, int seed, float time) {
        float length = d.length();
        // Too short to draw anything.
        if (length <= 0.02F) return;
        float hs = d.shaft();
        // Per-seed angle that offsets every sine below, so different players' lances are out of
        // step.
        float phase = WaterMesh.noise01(seed, 0, 11) * 6.2831855F;
        float z = 0F;  // centre of the last head placed
        float prevRadius = 0F;
        float shaftFrom = 0F;
        int last = HEAD_STEPS.length - 1;
        // Walks HEAD_STEPS from the last entry (the 0.3 point cube) back to the first (0.75),
        // placing cubes from the point rearward.
        for (int i = last; i >= 0; i--) {  // point first
            // Each head cube breathes by ±5% on its own phase.
            float radius = d.head() * HEAD_STEPS[i] * (1F + 0.05F * Mth.sin(time * 0.5F + i * 1.7F + phase));
            // The point cube is centred one radius behind the origin, and each later cube is
            // packed behind the previous centre.
            float cz = i == last ? -radius : z - (radius + prevRadius) * HEAD_PACK;
            // Cubes only move further back, so once one would pass the lance length, none of the
            // rest fit; the loop stops there.
            if (-cz + radius * 0.5F > length) break; // at charge 0 the head can outgrow the lance
            // Froth only up near the point; the rest of the head reads as mass
            WaterBlocks.cube(pose, vc, paints.water(), i >= last - 1 ? paints.foam() : null,
                0F, 0F, cz, radius);
            z = cz;
            prevRadius = radius;
            // The shaft starts at the last head centre that was placed.
            shaftFrom = -cz;
        }
        // If no head cube fit, `shaftFrom` stays 0 and the shaft covers the full length.
        float shaftLen = length - shaftFrom;
        if (shaftLen <= 0.02F) return;
        float churn = CHURN.getF();
        // Final copy for the anonymous spine below.
        float from = shaftFrom;

        // Shaft centreline sways gently with the churn, more toward the butt
        WaterMesh.Spine spine = new WaterMesh.Spine() {
            @Override
            public Vector3f center(float t) {
                // t runs 0..1 from the head junction to the butt.
                float z = -from - shaftLen * t;
                // The sway is multiplied by t, so it is zero where the shaft meets the head and
                // largest at the butt.
                float wander = 0.010F * churn * Mth.sin(z * 4.5F + time * 0.45F + phase) * t;
                return new Vector3f(wander, wander * 0.6F, z);
            }

            @Override
            public float radius(float t) {
                // Distance from the head along the shaft.
                float s = shaftLen * t;
                // Width breathes with a pulse travelling along the shaft
                float r = hs * (1F + 0.12F * Mth.sin(s * 7.5F - time * 0.8F + phase));
                // Taper the last stretch toward the butt
                float fromRear = shaftLen - s;
                // Over the last 0.25 the radius falls linearly to 55%; at 0.125 from the butt it
                // is 77.5%.
                if (fromRear < 0.25F) r *= 0.55F + 0.45F * (fromRear / 0.25F);
                return r;
            }
        };
        // One continuous chain of cubes from the head to the butt
        WaterBlocks.chain(pose, vc, paints.water(), paints.fleck(),
            WaterBlocks.Chain.along(spine, shaftLen, hs * GAP.getF())
                .flowing(time * FLOW_SPEED).rough(0.012F * churn, 16F * churn)
                .foamed(FLECK_SHARE).seeded(seed));
    }

    /** Loose links peeling off behind the butt; the trail grows with {@code wake}. */
    public static void trail(PoseStack.Pose p, VertexConsumer vc, Paints paints, Dims d, int seed, float time, float wake) {
        // A few loose links peeling off the rear, tapering and thinning into mist
        float trailLen = 0.45F + 0.35F * Math.min(3F, wake);
        // Starts one shaft radius behind the butt and ends `trailLen` behind it. The radius falls
        // from 85% to about 30% of the shaft radius. `trailLen` runs from 0.45 at wake 0 to 1.5 at
        // wake 3 or more.
        WaterMesh.Spine trail = WaterMesh.Spine.line(new Vector3f(0F, 0F, -d.length() - d.shaft()),
            new Vector3f(0F, 0F, -d.length() - trailLen),
            t -> d.shaft() * 0.85F * (1F - 0.65F * t));
        // The trail is drawn at 70% of the lance's opacity.
        Paints faint = paints.faded(0.7F);
        // The chain length equals the span of the line, and the links are 2.6 shaft radii apart;
        // the flow speeds up with wake.
        WaterBlocks.chain(p, vc, faint.water(), faint.fleck(),
            WaterBlocks.Chain.along(trail, trailLen - d.shaft(), d.shaft() * 2.6F)
                .flowing(time * (0.1F + 0.2F * wake)).rough(0.035F, 40F)
                .foamed(0.3F).seeded(seed + 101));
    }

    /** Water gathering from around the lance and decelerating onto it. One small
     * cube per drop, long staggered lifetimes so the flow is steady instead of one
     * big pop per cycle. */
    public static void gather(
        PoseStack.Pose p, VertexConsumer vc, Paints paints, Dims d,
        int seed, float time, float charge, float reach
    ) {
        // Fixed slot count; each slot launches one drop per cycle.
        int drops = 12;
        float cube = CUBE.getF();
        for (int k = 0; k < drops; k++) {
            // Each slot gets its own cycle length of 5 to 8 ticks, and a per-slot phase offset, so
            // launches stagger.
            float period = 5f + 3f * WaterMesh.noise01(seed, k, 30);
            float phase = time / period + WaterMesh.noise01(seed, k, 31);
            int cycle = Mth.floor(phase);
            // The flight takes the first 85% of each cycle, so t reaches 1 before the cycle ends
            // and the rest is skipped.
            float t = (phase - cycle) / 0.85f;
            if (t >= 1f) continue;  // short pause between cycles
            // The launch seed changes with each cycle, so every flight picks new noise.
            int s = seed + cycle * 7919;  // fresh launch point per cycle
            // Thinning flow: dense when bare, sparse once full
            if (WaterMesh.noise01(s, k, 37) < charge * 0.6f) continue;
            // Random heading around the lance, with an elevation of −1 to 1 radian.
            float theta = WaterMesh.noise01(s, k, 32) * 6.2831855F;
            float phi = (WaterMesh.noise01(s, k, 33) - 0.5F) * 2F;
            // The launch radius is 60–100% of `reach`.
            float r = reach * (0.6F + 0.4F * WaterMesh.noise01(s, k, 34));
            // Launch points spread along most of the lance, not one banded ring
            float anchorZ = -d.length() * (0.15F + 0.75F * WaterMesh.noise01(s, k, 35));
            // The launch point lies on a sphere of radius r around an anchor on the shaft 15–90%
            // of the length back from the point.
            Vector3f from = new Vector3f(
                Mth.cos(theta) * Mth.cos(phi) * (r),
                Mth.sin(phi) * r,
                anchorZ + Mth.sin(theta) * Mth.cos(phi) * r);
            // Each drop ends on the axis at its own anchor depth.
            Vector3f target = new Vector3f(0F, 0F, anchorZ);
            // The drop fades in over the first sixth of its flight.
            float baseOpacity = paints.water().opacity() * Math.min(1f, t * 6f);
            // The drop size shrinks by up to 30% over the flight and scales with CUBE.
            float trail = (0.03F + 0.015F * WaterMesh.noise01(s, k, 38)) * (1F - 0.3F * t) * cube;
            // Each drop renders as a few overlapping cubes trailing behind, so it
            // reads as a streamer; each trailing cube lags by 0.14 and is skipped
            // once its progress reaches zero
            for (int j = 0; j < 3; j++) {
                float tj = t - 0.14F * j;
                // Trailing cubes only appear once their lagged progress is positive.
                if (tj <= 0F) break;
                // The position follows tj³, so the drop lingers near its launch point and covers
                // most of the distance late: at tj = 0.5 it has moved 12.5% of the way.
                Vector3f pos = new Vector3f(from).lerp(target, tj * tj * tj);
                // Each trailing cube is 30% fainter and 28% smaller than the one ahead, and none
                // gets foam.
                WaterBlocks.cube(p, vc, paints.water().alpha(baseOpacity * (1F - 0.3F * j)), null,
                    pos.x, pos.y, pos.z, trail * (1F - 0.28F * j));
            }
        }
    }
}
