package com.fensaro.awakened.client.render;

import static com.fensaro.awakened.client.render.VfxDraw.bodyThenGlow;
import static com.fensaro.awakened.client.render.VoxelFlameDraw.cube;
import static com.fensaro.awakened.client.render.VoxelFlameDraw.disc;
import static com.fensaro.awakened.client.render.VoxelFlameDraw.noise01;

import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.Lab;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The Kinetic motion composites: the wake left behind a fast mover, the air-ripple torus, the ground
 * rupture and the wedge outline. Each is registered with {@link VfxComposites} by {@link #register()}.
 */
public final class KineticMotionComposites {

    // -- wake (KINETIC_WAKE) ---------------------------------------------------------------------

    private static final int ENV_STEPS = 4;
    private static final float CUBE_ALPHA = 150f;

    // the core column's cube count scales with the wake's length; the shell count with length and scale
    private static final float WAKE_CORE_PER_BLOCK = 7.0f;
    private static final int WAKE_CORE_MIN = 5;
    private static final int WAKE_CORE_MAX = 40;
    private static final float WAKE_CORE_HALF = 0.042f;
    private static final float WAKE_SHELL_PER_BLOCK = 3.2f;
    private static final int WAKE_SHELL_MIN = 3;
    private static final int WAKE_SHELL_MAX = 16;
    private static final float WAKE_SHELL_HALF_MIN = 0.065f;
    private static final float WAKE_SHELL_HALF_SPAN = 0.06f;
    private static final float WAKE_SHELL_R_MIN = 0.05f;
    private static final float WAKE_SHELL_R_SPAN = 0.11f;
    private static final float WAKE_SPREAD = 1.6f; // shell ring opens this much over wake life
    private static final float WAKE_DRIFT = 0.12f; // downstream settle, as a share of the length
    private static final int WAKE_HEAD_CUBES = 3;
    private static final float WAKE_HEAD_HALF = 0.075f;

    // camera-facing discs spaced along the wake
    private static final int WAKE_DISCS = 3;
    private static final float WAKE_DISC_R = 0.24f;
    private static final float WAKE_DISC_FRAC = 0.4f;
    private static final float WAKE_DISC_ALPHA = 60f;

    // -- air-ripple torus (KINETIC_AIR_TORUS) ----------------------------------------------------
    // The ripple is drawn as a tube mesh: segs around the ring, tube_segs around the section, and a
    // number of concentric shells. All counts are lab-tunable; the tables below rebuild from them.
    private static final Lab.Value RIPPLE_SEGS = Lab.CLIENT.def("kinetic.ripple.segs", 48.0, 6.0, 128.0, 1.0);
    private static final Lab.Value RIPPLE_TUBE_SEGS = Lab.CLIENT.def("kinetic.ripple.tube_segs", 10.0, 3.0, 24.0, 1.0);
    private static final Lab.Value RIPPLE_SHELLS = Lab.CLIENT.def("kinetic.ripple.shells", 4.0, 1.0, 8.0, 1.0);

    private static final Lab.Value RIPPLE_BODY_ALPHA = Lab.CLIENT.def("kinetic.ripple.body_alpha", 60.0, 0.0, 255.0, 1.0);
    private static final Lab.Value RIPPLE_GLOW_ALPHA = Lab.CLIENT.def("kinetic.ripple.glow_alpha", 95.0, 0.0, 255.0, 1.0);

    private static final float DERIVED_GLOW = 1.0f;
    
    private static final Lab.Value RIPPLE_POP_FROM = Lab.CLIENT.def("kinetic.ripple.pop_from", 0.55, 0.0, 1.0, 0.01);
    private static final Lab.Value RIPPLE_FADE_SWELL = Lab.CLIENT.def("kinetic.ripple.fade_swell", 1.1, 1.0, 3.0, 0.01);

    // radial wobble of the ring: amplitude and drift rate of its low circumferential modes
    private static final Lab.Value RIPPLE_WOBBLE = Lab.CLIENT.def("kinetic.ripple.wobble", 0.035, 0.0, 0.5, 0.005);
    private static final Lab.Value RIPPLE_WOBBLE_DRIFT = Lab.CLIENT.def("kinetic.ripple.wobble_drift", 0.12, 0.0, 2.0, 0.01);

    // alpha thinning around the ring: depth and drift rate of the seventh-mode wisps
    private static final Lab.Value RIPPLE_WISP = Lab.CLIENT.def("kinetic.ripple.wisp", 0.35, 0.0, 1.0, 0.01);
    private static final Lab.Value RIPPLE_WISP_DRIFT = Lab.CLIENT.def("kinetic.ripple.wisp_drift", 0.3, 0.0, 2.0, 0.01);

    // phase tables, rebuilt only when lab knobs change the counts
    private static float[] rippleCos = new float[0];
    private static float[] rippleSin = new float[0];
    private static float[] tubeCos = new float[0];
    private static float[] tubeSin = new float[0];
    private static float[] shellScale = new float[0];
    private static float[] shellAlpha = new float[0];

    private static void rippleTables(int segs, int tubeSegs, int shells) {
        // A table keeps its contents until its count changes, so every ripple drawn with the same
        // counts shares it.
        if (rippleCos.length != segs) {
            rippleCos = new float[segs];
            rippleSin = new float[segs];
            unitCircle(rippleCos, rippleSin);
        }
        if (tubeCos.length != tubeSegs) {
            tubeCos = new float[tubeSegs];
            tubeSin = new float[tubeSegs];
            unitCircle(tubeCos, tubeSin);
        }
        if (shellScale.length != shells) {
            shellScale = new float[shells];
            shellAlpha = new float[shells];
            for (int k = 0; k < shells; k++) {
                // The slices telescope to 0.5 * (bell(0) - bell(1)) = 0.5 in total for any shell
                // count; with 4 shells they come to about 0.061, 0.158, 0.186 and 0.096 from the
                // innermost shell out.
                float in = (float) k / shells;
                float out = (float) (k + 1) / shells;
                shellScale[k] = out;
                // each shell carries the slice of the bell between its inner and outer scale, so the
                // stacked shells add up to a soft falloff from the tube's centre
                shellAlpha[k] = 0.5f * (bell(in) - bell(out));
            }
        }
    }

    /** Squared falloff from 1 at the centre to 0 at {@code u = 1}. */
    private static float bell(float u) {
        float b = 1f - u * u;
        return b * b;
    }

    private static void unitCircle(float[] cos, float[] sin) {
        for (int i = 0; i < cos.length; i++) {
            // 6.2832 stands for a full turn; i stops one short of the length, so the last entry is
            // one step before a full turn and callers wrap with %.
            float phi = 6.2832f * i / cos.length;
            cos[i] = Mth.cos(phi);
            sin[i] = Mth.sin(phi);
        }
    }

    private KineticMotionComposites() {
    }

    /**
     * One drawer per kind.
     */
    public static void register() {
        VfxComposites.register(VfxEntity.Kind.KINETIC_WAKE, KineticMotionComposites::wake);
        VfxComposites.register(VfxEntity.Kind.KINETIC_AIR_TORUS, KineticMotionComposites::airRipple);
        VfxComposites.register(VfxEntity.Kind.KINETIC_RUPTURE, KineticMotionComposites::rupture);
        VfxComposites.register(VfxEntity.Kind.KINETIC_WEDGE, KineticMotionComposites::wedge);
    }

    /**
     * KINETIC_WAKE — a voxel trail laid along {@code secondary} (pointing back along the path): a core
     * column of bright cubes, a spinning shell of cubes that spreads as the wake ages, a few head cubes
     * and camera-facing discs. Every cube is derived from {@code (seed, index, age)}, so nothing
     * accumulates between frames.
     */
    private static void wake(PoseStack ps, VfxDraw.Sink sink, VfxRenderState state, float life) {
        final float lifeC = Mth.clamp(life, 0f, 1f);
        final float age = state.ageInTicks - state.delay;
        // secondary = the wake's direction and length, pointing backwards along the path
        final Vector3f back = new Vector3f(
                (float) state.secondary.x, (float) state.secondary.y, (float) state.secondary.z);
        final float len = back.length();
        if (len < 0.05f) {
            return; // degenerate direction: nothing to draw
        }
        // env = (1 - life)^0.75 in quarter steps; e.g. life 0.5 gives 0.595, which rounds to 0.5.
        // It reaches 0 once 1 - life drops below 0.0625, about life 0.94.
        final float envRaw = (float) Math.pow(1f - lifeC, 0.75);
        final float env = Math.round(envRaw * ENV_STEPS) / (float) ENV_STEPS; // stepped fade
        final int aCube = VfxDraw.ia(CUBE_ALPHA * env, state.intensity);
        // Discs fade with the square of the remaining life; life 0.5 leaves a quarter of
        // WAKE_DISC_ALPHA.
        final int aDisc = VfxDraw.ia(WAKE_DISC_ALPHA * (1f - lifeC) * (1f - lifeC), state.intensity);
        // Stops only when both parts are invisible; the loops below still skip each cube that is.
        if (aCube <= 1 && aDisc <= 1) {
            return;
        }
        // Scale is floored at 0.2 so sizes and counts never collapse.
        final float w = Math.max(0.2f, state.scale);
        final int seed = state.seed;
        // k is the unit direction back along the path; t1 and t2 span the plane across it for
        // jitter and the shell ring.
        final Vector3f k = new Vector3f(back).div(len);
        final Vector3f t1 = VelocityStreaks.perpendicular(k);
        final Vector3f t2 = new Vector3f(k).cross(t1).normalize();
        // the discs face the camera
        final Quaternionf q = VfxCam.orientation();
        final Vector3f right = q.transform(new Vector3f(1f, 0f, 0f));
        final Vector3f up = q.transform(new Vector3f(0f, 1f, 0f));
        final VoxelFlameDraw.Palette ladders = KineticComposites.ladders(state.color, state.color2);
        final int[] tiers = ladders.base();

        // e.g. length 3 gives 21 core cubes; 0.5 rounds to 4 and is raised to 5; 6 gives 42,
        // capped at 40.
        final int coreCubes = Mth.clamp(Math.round(len * WAKE_CORE_PER_BLOCK), WAKE_CORE_MIN, WAKE_CORE_MAX);
        // e.g. length 3 at scale 1 gives round(9.6) = 10 shell cubes.
        final int shellCubes = Mth.clamp(Math.round(len * WAKE_SHELL_PER_BLOCK * w), WAKE_SHELL_MIN, WAKE_SHELL_MAX);

        final float drift = len * WAKE_DRIFT * lifeC; // slow downstream settle; zero at life 0
        // Cube sizes go from full at life 0 to 0.65 at life 1.
        final float shrink = 1f - 0.35f * lifeC; // the wake thins as it calms

        VfxDraw.flame(ps, sink, (pose, vc) -> {
            // core column: hottest near the head, tapering toward the tail
            for (int c = 0; c < coreCubes; c++) {
                // Centres at (c + 0.5) / n, so no cube sits exactly at the head or the tail.
                final float u = (c + 0.5f) / coreCubes;
                final float d = u * len + drift;
                final float jit = (noise01(seed, c, 1) - 0.5f) * 0.05f * w;
                final float jit2 = (noise01(seed, c, 2) - 0.5f) * 0.05f * w;
                final int tier = u < 0.35f ? 3 : 2;
                final int a = (int) (aCube * (1f - 0.25f * u));
                if (a <= 1) {
                    continue;
                }
                final float half = WAKE_CORE_HALF * w * (1.15f - 0.4f * u) * shrink;
                final float ang = noise01(seed, c, 3) * 6.2832f + age * 0.25f;
                cube(pose, vc,
                        k.x * d + t1.x * jit + t2.x * jit2,
                        k.y * d + t1.y * jit + t2.y * jit2,
                        k.z * d + t1.z * jit + t2.z * jit2,
                        half, c % 3, ang, a, ladders.pick(seed + c)[tier]);
            }
            // shell: cubes scattered around the core at random positions along the wake, orbiting
            // slowly and spreading outward as the wake ages
            for (int c = 0; c < shellCubes; c++) {
                // Core lanes run 0..39, shell 100..115 and head 200..202: the caps keep each group
                // below the next, so no two cubes share noise.
                final int lane = 100 + c;
                final float u = noise01(seed, lane, 1);
                final float d = u * len + drift;
                // Ring radius 0.05 to 0.16 times scale, opening to 2.6 times that at life 1.
                final float r = (WAKE_SHELL_R_MIN + WAKE_SHELL_R_SPAN * noise01(seed, lane, 2))
                        * w * (1f + WAKE_SPREAD * lifeC);
                final float phi = noise01(seed, lane, 3) * 6.2832f + age * 0.08f;
                final float ca = Mth.cos(phi) * r;
                final float sa = Mth.sin(phi) * r;
                // hotter tiers near the head, cooler toward the tail
                final int tier = u < 0.3f ? 2 : (u < 0.7f ? 1 : 0);
                final int a = (int) (aCube * 0.85f * (1f - 0.3f * u));
                if (a <= 1) {
                    continue;
                }
                final float half = (WAKE_SHELL_HALF_MIN + WAKE_SHELL_HALF_SPAN * noise01(seed, lane, 4)) * w * shrink;
                // The % 3 keeps the axis in 0..2 should the noise reach 1.
                final int axis = (int) (noise01(seed, lane, 5) * 3f) % 3;
                // Spin rate 0.15 to 0.35 radians per tick, in either direction.
                final float spin = (0.15f + 0.2f * noise01(seed, lane, 6)) * (noise01(seed, lane, 7) > 0.5f ? 1f : -1f);
                final float ang = noise01(seed, lane, 8) * 6.2832f + age * spin;
                cube(pose, vc,
                        k.x * d + t1.x * ca + t2.x * sa,
                        k.y * d + t1.y * ca + t2.y * sa,
                        k.z * d + t1.z * ca + t2.z * sa,
                        half, axis, ang, a, ladders.pick(seed + lane)[tier]);
            }
            // head cubes at the wake's origin
            for (int c = 0; c < WAKE_HEAD_CUBES; c++) {
                final int lane = 200 + c;
                final float ox = (noise01(seed, lane, 1) - 0.5f) * 0.12f * w;
                final float oy = (noise01(seed, lane, 2) - 0.5f) * 0.12f * w;
                final float oz = (noise01(seed, lane, 3) - 0.5f) * 0.12f * w;
                final float ang = noise01(seed, lane, 4) * 6.2832f + age * 0.35f;
                // Head cubes sit at the drifted origin, within ±0.06 * w on each axis.
                cube(pose, vc, k.x * drift + ox, k.y * drift + oy, k.z * drift + oz,
                        WAKE_HEAD_HALF * w * shrink, c % 3, ang, aCube, ladders.pick(seed + lane)[3]);
            }
            // camera-facing discs spaced along the wake, shrinking toward the tail
            if (aDisc > 1) {
                for (int m = 0; m < WAKE_DISCS; m++) {
                    // u = 1/6, 1/2 and 5/6 give radii 0.248, 0.216 and 0.184 times scale, at 0.93,
                    // 0.8 and 0.67 of aDisc.
                    final float u = (m + 0.5f) / WAKE_DISCS;
                    final float d = u * len + drift;
                    final int rgb = VoxelFlameDraw.gradient(tiers, 1f - u); // hotter nearest the head
                    disc(pose, vc, k.x * d, k.y * d, k.z * d, right, up,
                            WAKE_DISC_R * w * (1.1f - WAKE_DISC_FRAC * u), (int) (aDisc * (1f - WAKE_DISC_FRAC * u)), rgb);
                }
            }
        });
    }

    /**
     * KINETIC_AIR_TORUS — the ripple as a tube mesh made of concentric shells. The ring pops out to
     * full size, holds, then fades while swelling slightly; its radius wobbles and its alpha thins in
     * wisps around the circumference, both driven by the seed and age.
     */
    private static void airRipple(PoseStack ps, VfxDraw.Sink sink, VfxRenderState state, float life) {
        final float age = state.ageInTicks - state.delay;
        // Nothing is drawn until the delay has passed.
        if (age < 0f) {
            return;
        }
        // secondary.y packs the pop and hold timing; without it the default 1/6/6 tick cadence applies
        float popTicks = VfxEntity.airTorusPop(state.secondary.y);
        final float holdTicks, fadeTicks;
        if (popTicks <= 0f) {
            popTicks = 1f;
            holdTicks = 6f;
            fadeTicks = 6f;
        } else {
            holdTicks = VfxEntity.airTorusHold(state.secondary.y);
            // With packed timing the fade fills the rest of the lifetime after the hold, at least
            // 1 tick.
            fadeTicks = Math.max(1f, state.lifetime - holdTicks);
        }
        // Clamps match the lab ranges and bound the table sizes.
        final int segs = Mth.clamp(RIPPLE_SEGS.getI(), 6, 128);
        final int tubeSegs = Mth.clamp(RIPPLE_TUBE_SEGS.getI(), 3, 24);
        final int shells = Mth.clamp(RIPPLE_SHELLS.getI(), 1, 8);
        // tube() and tubePoint() read these static tables, so they must be rebuilt with the same
        // counts before either pass runs; the counts are passed on so the loops match the table
        // lengths.
        rippleTables(segs, tubeSegs, shells);

        final float popT = Mth.clamp(age / popTicks, 0f, 1f);
        // e.g. halfway through the pop it is already 0.75.
        final float pop = 1f - (1f - popT) * (1f - popT); // ease-out: fast arrival, then stillness
        // The hold counts from age 0, so it includes the pop; with the default 1/6/6 the ring is
        // full size from tick 1 and fades from tick 6 to 12.
        final float past = age - holdTicks; // ≤ 0 through the hold
        final float fade = past <= 0f ? 1f : Math.max(0f, 1f - past / fadeTicks);

        final int aBody = VfxDraw.ia(RIPPLE_BODY_ALPHA.getF() * fade, state.intensity);
        final int aGlow = VfxDraw.ia(RIPPLE_GLOW_ALPHA.getF() * fade, state.intensity);
        if (aBody <= 1 && aGlow <= 1) {
            return;
        }

        // Starts at pop_from (0.55) of the radius, reaches 1 at full pop, and swells to fade_swell
        // (1.1) as fade reaches 0.
        final float size = Mth.lerp(pop, RIPPLE_POP_FROM.getF(), 1f) * Mth.lerp(1f - fade, 1f, RIPPLE_FADE_SWELL.getF());
        final float radius = Math.max(0.05f, state.scale) * size;
        // secondary.x = the band's width across the ring, secondary.z = its depth; without a depth the
        // section is round
        final float halfBand = Math.max(0.01f, (float) state.secondary.x * 0.5f) * size;
        // A positive secondary.z sets its own depth; otherwise depth equals halfBand and the
        // section is round.
        final float depth = state.secondary.z > 0.0 ? Math.max(0.01f, (float) state.secondary.z) * size
                : halfBand;

        final int bodyRgb = state.color;
        final int glowRgb = VfxColor.core(state.color, state.color2, 1f);

        // Computed once and shared by both passes, so body and glow follow the same wobble and
        // wisps.
        final float[] radii = rippleRadii(state.seed, age, radius, segs);
        final float[] breath = rippleBreath(state.seed, age, segs);

        // The body pass draws one-sided quads, the glow pass two-sided ones.
        bodyThenGlow(ps, sink,
                (pose, vc) -> tube(pose, vc, radii, breath, halfBand, depth, aBody, bodyRgb, false, segs, tubeSegs, shells),
                (pose, vc) -> tube(pose, vc, radii, breath, halfBand, depth, aGlow, glowRgb, true, segs, tubeSegs, shells));
    }

    /**
     * Per-segment ring radius: three circumferential modes (2, 3 and 5) with seeded phases drifting
     * with {@code age}, scaled by the wobble amplitude.
     */
    private static float[] rippleRadii(int seed, float age, float radius, int segs) {
        final float[] out = new float[segs];
        final float drift = RIPPLE_WOBBLE_DRIFT.getF();
        final float wobble = RIPPLE_WOBBLE.getF();
        // Modes 2 and 5 turn one way at drift and 1.5 * drift, mode 3 the other way.
        final float p2 = noise01(seed, 1, 7) * 6.2832f + age * drift;
        final float p3 = noise01(seed, 2, 7) * 6.2832f - age * drift;
        final float p5 = noise01(seed, 3, 7) * 6.2832f + age * drift * 1.5f;
        for (int i = 0; i < segs; i++) {
            final float phi = 6.2832f * i / segs;
            // Weights 0.5 + 0.3 + 0.2 sum to 1, so the radius stays within radius * (1 ± wobble);
            // at the lab maximum of 0.5 it never falls below half.
            final float wob = 0.5f * Mth.sin(2f * phi + p2)
                    + 0.3f * Mth.sin(3f * phi + p3)
                    + 0.2f * Mth.sin(5f * phi + p5);
            out[i] = radius * (1f + wobble * wob);
        }
        return out;
    }

    /** Per-segment alpha factor: a drifting seventh-mode wave that thins the ring into wisps. */
    private static float[] rippleBreath(int seed, float age, int segs) {
        final float[] out = new float[segs];
        final float wisp = RIPPLE_WISP.getF();
        final float p7 = noise01(seed, 4, 7) * 6.2832f + age * RIPPLE_WISP_DRIFT.getF();
        for (int i = 0; i < segs; i++) {
            final float phi = 6.2832f * i / segs;
            // Factor runs from 1 - wisp to 1; at wisp 1 the thinnest wisps vanish.
            out[i] = 1f - wisp * (0.5f + 0.5f * Mth.sin(7f * phi + p7));
        }
        return out;
    }

    /**
     * The tube, as concentric shells of growing section size, each at its own slice of the alpha
     * falloff. {@code twoSided} is passed through to the quads.
     */
    private static void tube(PoseStack.Pose pose, VertexConsumer vc, float[] radii, float[] breath,
            float halfBand, float depth, int peak, int rgb, boolean twoSided, int segs, int tubeSegs, int shells) {
        final Vector3f a = new Vector3f(), b = new Vector3f(), c = new Vector3f(), d = new Vector3f();
        // Quads per pass are shells * segs * tubeSegs, 1920 at the defaults 4, 48 and 10.
        for (int k = 0; k < shells; k++) {
            final float across = halfBand * shellScale[k];
            final float along = depth * shellScale[k];
            final float alpha = peak * shellAlpha[k];
            for (int i = 0; i < segs; i++) {
                // Wraps so the last segment closes the ring; j1 does the same around the section.
                final int i1 = (i + 1) % segs;
                // Alpha is set per ring sample, so it blends along the ring between samples.
                final int ca = VfxColor.argb((int) (alpha * breath[i]), rgb);
                final int cb = VfxColor.argb((int) (alpha * breath[i1]), rgb);
                for (int j = 0; j < tubeSegs; j++) {
                    final int j1 = (j + 1) % tubeSegs;
                    tubePoint(a, i, j, radii[i], across, along);
                    tubePoint(b, i1, j, radii[i1], across, along);
                    tubePoint(c, i1, j1, radii[i1], across, along);
                    tubePoint(d, i, j1, radii[i], across, along);
                    VelocityStreaks.quad(pose, vc, a, ca, b, cb, c, cb, d, ca, twoSided);
                }
            }
        }
    }

    private static void tubePoint(Vector3f out, int i, int j, float r, float across, float along) {
        final float rr = Math.max(0f, r + across * tubeCos[j]); // never fold past the ring's centre
        // The ring lies in the x-z plane; the section's depth runs along y.
        out.set(rippleCos[i] * rr, along * tubeSin[j], rippleSin[i] * rr);
    }

    // every rupture distance below is in blocks
    private static final float RUPTURE_ROW_STEP = 0.9f;   // spacing of lattice rows along the rupture
    private static final float RUPTURE_COL_STEP = 1f;     // spacing of lattice columns across it
    private static final float RUPTURE_SCATTER = 0.26f;   // random offset of each lattice node
    private static final float RUPTURE_CROSS_SHARE = 0.55f; // chance of a link along a row
    private static final float RUPTURE_CROSS_LAG = 0.35f;   // cross links open this far behind the front
    private static final float RUPTURE_CRACK_SPACING = 0.26f;
    private static final float RUPTURE_CORE_HALF = 0.035f;
    private static final float RUPTURE_CORE_ALPHA = 200f;
    private static final float RUPTURE_HALO_HALF = 0.26f;
    private static final float RUPTURE_HALO_ALPHA = 60f;
    private static final float RUPTURE_LIGHT_FRESH = 1.7f; // light boost near the front
    private static final float RUPTURE_LIGHT_PULSE = 0.25f; // pulse depth once the front has stopped
    private static final float RUPTURE_LIGHT_PULSE_RATE = 0.28f; // per tick
    private static final float RUPTURE_LIGHT_LIFT = 0.025f;
    private static final float RUPTURE_CORE_WHITE = 0.55f; // how white the light core runs
    private static final float RUPTURE_EMBER_SHARE = 0.22f; // of nodes that release an ember
    private static final float RUPTURE_EMBER_STAGGER = 6f;  // max ticks an ember waits before rising
    private static final float RUPTURE_EMBER_RISE = 0.035f; // blocks per tick
    private static final float RUPTURE_EMBER_HALF = 0.05f;
    private static final int RUPTURE_LANE_EMBER = 8000;
    private static final float RUPTURE_CRACK_HALF = 0.07f;
    private static final float RUPTURE_LIFT = 0.04f;        // raises the crack above the floor
    private static final int RUPTURE_SEAM_RGB = 0x14082A;   // colour of unlit crack cubes
    private static final float RUPTURE_LIT_SHARE = 0.35f;   // of older crack cubes that stay lit
    private static final float RUPTURE_FRESH = 1.2f;        // distance behind the front that counts as fresh
    private static final float RUPTURE_FRESH_FAT = 1.35f;
    private static final int RUPTURE_FRONT_BASE = 3;
    private static final float RUPTURE_FRONT_PER_BLOCK = 3.5f; // front cubes gained per block of width
    private static final int RUPTURE_FRONT_MAX = 16;
    private static final float RUPTURE_FRONT_HALF = 0.11f;
    private static final float RUPTURE_FRONT_SCATTER = 0.2f;
    private static final float RUPTURE_FRONT_DISC_R = 0.6f;
    private static final float RUPTURE_FRONT_DISC_FRAC = 0.4f;
    private static final float RUPTURE_FRONT_DISC_EVERY = 1.1f;
    private static final float RUPTURE_FLUNG_SECOND = 0.5f;
    private static final float RUPTURE_FLUNG_UP_MIN = 0.14f;
    private static final float RUPTURE_FLUNG_UP_SPAN = 0.14f;
    private static final float RUPTURE_FLUNG_GRAVITY = 0.018f;
    private static final float RUPTURE_FLUNG_DRIFT = 0.035f; // sideways drift per tick
    private static final int RUPTURE_FLUNG_LIFE = 10;
    private static final float RUPTURE_FLUNG_HALF_MIN = 0.06f;
    private static final float RUPTURE_FLUNG_HALF_SPAN = 0.05f;
    private static final int RUPTURE_DISC_EVERY = 2;
    private static final float RUPTURE_DISC_R = 0.6f;
    private static final float RUPTURE_DISC_ALPHA = 55f;
    private static final float RUPTURE_DISC_LIFT = 0.03f;
    private static final int RUPTURE_FAN_SEGS = 10;
    private static final int RUPTURE_LANE_FRONT = 6000;
    private static final int RUPTURE_LANE_FLUNG = 7000;

    // -- wedge (KINETIC_WEDGE) -------------------------------------------------------------------
    // The outline of the rupture's trapezoid drawn as additive light strips seated on the floor, with
    // small spark cubes along the two far edges.
    private static final float WEDGE_SAMPLE = 0.75f;
    private static final float WEDGE_CORE_HALF = 0.03f;
    private static final float WEDGE_CORE_ALPHA = 150f;
    private static final float WEDGE_HALO_HALF = 0.16f;
    private static final float WEDGE_HALO_ALPHA = 45f;
    private static final float WEDGE_LIFT = 0.03f;
    private static final float WEDGE_SPECK_EVERY = 1.4f;
    private static final float WEDGE_SPECK_SHARE = 0.55f;
    private static final float WEDGE_SPECK_HALF = 0.04f;
    private static final float WEDGE_SPECK_ALPHA = 120f;
    private static final float WEDGE_CORE_WHITE = 0.45f;
    private static final int WEDGE_SEATS_MAX = 160;

    private static final class RuptureShape {
        final float kx, kz, sx, sz;
        final float length, halfNear, halfFar;
        // crack graph as parallel arrays: node positions, segment endpoints (a→b), cross flags
        final float[] jx, jz, jd; // jd = distance of each node along the rupture
        final int[] segA, segB;
        final boolean[] segCross;
        final KineticComposites.FloorSeats seats;

        RuptureShape(int seed, float kx, float kz, float length, float halfNear, float halfFar) {
            this.kx = kx;
            this.kz = kz;
            // s = (kz, -kx) is k turned a quarter turn in the floor plane; with a unit k it is
            // unit as well.
            this.sx = kz;
            this.sz = -kx;
            this.length = length;
            this.halfNear = halfNear;
            this.halfFar = halfFar;

            // lattice of crack nodes, one row every RUPTURE_ROW_STEP
            final List<float[]> nodes = new ArrayList<>(); // {x, z, along, across}
            final List<int[]> rows = new ArrayList<>();
            // At least two rows, the last clamped to the full length; e.g. length 3 gives
            // ceil(3.33) + 1 = 5 rows at 0, 0.9, 1.8, 2.7 and 3.0.
            final int rowCount = Math.max(2, Mth.ceil(length / RUPTURE_ROW_STEP) + 1);
            for (int r = 0; r < rowCount; r++) {
                final float d = Math.min(length, r * RUPTURE_ROW_STEP);
                final float half = halfAt(d);
                // Row 0 is a single node at the apex; later rows get one column per block of
                // width, e.g. half 1.5 gives 3.
                final int cols = r == 0 ? 1 : Math.max(1, Mth.ceil(2f * half / RUPTURE_COL_STEP));
                final int[] row = new int[cols];
                for (int c = 0; c < cols; c++) {
                    // Noise lane of the node; unique while a row has fewer than 64 columns, i.e.
                    // is under 64 blocks wide.
                    final int id = r * 64 + c;
                    // Column centres are spread evenly within ±0.92 * half.
                    final float u = cols == 1 ? 0f : (-1f + 2f * (c + 0.5f) / cols) * half * 0.92f;
                    // Row 0 gets no scatter, so the apex stays exactly at the origin.
                    final float su = r == 0 ? 0f : (noise01(seed, id, 21) - 0.5f) * 2f * RUPTURE_SCATTER;
                    final float sd = r == 0 ? 0f : (noise01(seed, id, 22) - 0.5f) * 2f * RUPTURE_SCATTER;
                    // Scattered nodes are kept within 0..length along the rupture.
                    final float dd = Mth.clamp(d + sd, 0f, length);
                    row[c] = nodes.size();
                    nodes.add(new float[]{kx * dd + sx * (u + su), kz * dd + sz * (u + su), dd, u + su});
                }
                rows.add(row);
            }

            // links: each node joins its nearest neighbour in the next row, some nodes also join the
            // next node in their own row, and any node of the next row left unreached gets a link back
            final List<int[]> segments = new ArrayList<>();
            // Every node of a later row ends up with at least one link from the row before, so the
            // whole graph is reachable from the apex node.
            for (int r = 0; r + 1 < rows.size(); r++) {
                final int[] row = rows.get(r), next = rows.get(r + 1);
                for (int c = 0; c < row.length; c++) {
                    final float u = nodes.get(row[c])[3];
                    // Neighbours are matched by across offset alone, not by distance; on a tie the
                    // first one found wins.
                    int best = next[0];
                    float bestGap = Float.MAX_VALUE;
                    for (final int n : next) {
                        final float gap = Math.abs(nodes.get(n)[3] - u);
                        if (gap < bestGap) {
                            bestGap = gap;
                            best = n;
                        }
                    }
                    segments.add(new int[]{row[c], best, 0});
                    if (c + 1 < row.length && noise01(seed, r * 64 + c, 23) < RUPTURE_CROSS_SHARE) {
                        segments.add(new int[]{row[c], row[c + 1], 1});
                    }
                }
                for (final int n : next) {
                    boolean reached = false;
                    // Scans every link made so far; only links from this row can end in a node of
                    // the next row.
                    for (final int[] s : segments) {
                        if (s[1] == n) {
                            reached = true;
                            break;
                        }
                    }
                    if (!reached) { // unreached node: link it to the nearest node of this row
                        final float u = nodes.get(n)[3];
                        int best = row[0];
                        float bestGap = Float.MAX_VALUE;
                        for (final int p : row) {
                            final float gap = Math.abs(nodes.get(p)[3] - u);
                            if (gap < bestGap) {
                                bestGap = gap;
                                best = p;
                            }
                        }
                        segments.add(new int[]{best, n, 0});
                    }
                }
            }

            final int n = nodes.size();
            this.jx = new float[n];
            this.jz = new float[n];
            this.jd = new float[n];
            for (int i = 0; i < n; i++) {
                final float[] node = nodes.get(i);
                jx[i] = node[0];
                jz[i] = node[1];
                jd[i] = node[2];
            }
            this.segA = new int[segments.size()];
            this.segB = new int[segments.size()];
            this.segCross = new boolean[segments.size()];
            for (int i = 0; i < segA.length; i++) {
                final int[] s = segments.get(i);
                segA[i] = s[0];
                segB[i] = s[1];
                segCross[i] = s[2] == 1;
            }
            // one floor seat per lattice node plus one per front cube
            this.seats = new KineticComposites.FloorSeats(n + RUPTURE_FRONT_MAX);
        }

        float halfAt(float d) {
            // The drawers return before building a shape shorter than 0.2, so the division has a
            // non-zero length.
            return Mth.lerp(Mth.clamp(d / length, 0f, 1f), halfNear, halfFar);
        }
    }

    /** The shape depends only on its arguments, so it is memoised on the entity when one is found. */
    private static RuptureShape shapeOf(ClientLevel level, int entityId, float kx, float kz, float length, float halfNear, float halfFar) {
        // Memoised per entity and per shape class; without a level or entity a new shape is built
        // each call.
        if (level != null && level.getEntity(entityId) instanceof VfxEntity shell) {
            return shell.drawerMemo(RuptureShape.class, () -> new RuptureShape(entityId, kx, kz, length, halfNear, halfFar));
        }
        return new RuptureShape(entityId, kx, kz, length, halfNear, halfFar);
    }

    /**
     * KINETIC_RUPTURE — a crack that runs across the floor along {@code secondary}, widening from
     * {@code halfNear} to {@code halfFar}:
     *
     * <ul>
     *   <li>crack cubes along a seeded lattice graph, appearing as the front passes;</li>
     *   <li>a row of bright cubes riding the front while it travels;</li>
     *   <li>embers rising from some nodes once the front has stopped;</li>
     *   <li>debris flung up from each node as the front reaches it;</li>
     *   <li>an additive light pass: strips along the cracks and ground fans under nodes and front.</li>
     * </ul>
     */
    private static void rupture(PoseStack ps, VfxDraw.Sink sink, VfxRenderState state, float life) {
        final float age = state.ageInTicks - state.delay;
        if (age < 0f) {
            return;
        }
        // secondary.x/z = the rupture's horizontal extent; secondary.y packs near width and glow
        final float kx = (float) state.secondary.x, kz = (float) state.secondary.z;
        final float length = (float) Math.sqrt(kx * kx + kz * kz);
        if (length < 0.2f) {
            return;
        }
        final float kx1 = kx / length, kz1 = kz / length;
        final float halfNear = Math.max(0.05f, VfxEntity.ruptureHalfNear(state.secondary.y));
        final float glow = VfxEntity.ruptureGlow(state.secondary.y);
        final float halfFar = Math.max(halfNear, Math.abs(state.scale));

        // the front travels for all but the last 14 ticks, which are the afterglow
        final int travelTicks = Math.max(1, state.lifetime - 14);
        // Constant speed, so the front reaches the far end exactly when travel ends; e.g. length 6
        // over 26 ticks (lifetime 40) is about 0.23 blocks per tick.
        final float speed = length / travelTicks;
        final float front = Math.min(length, age * speed);
        final boolean running = age < travelTicks;
        final float past = age - travelTicks;                // ≥0 during afterglow
        final float fadeRaw = past <= 0f ? 1f : Math.max(0f, 1f - past / 14f);
        // Quarter steps: 2 ticks into the afterglow 0.857 rounds to 0.75; from past 12.25 it
        // rounds to 0.
        final float fade = Math.round(fadeRaw * ENV_STEPS) / (float) ENV_STEPS; // stepped fade
        final int aCube = VfxDraw.ia(CUBE_ALPHA * fade, state.intensity);
        if (aCube <= 1) {
            return;
        }

        final ClientLevel level = Minecraft.getInstance().level;
        // The seed is also the id used to look up the entity that holds the memoised shape, and
        // the noise seed of the lattice.
        final RuptureShape shape = shapeOf(level, state.seed, kx1, kz1, length, halfNear, halfFar);
        final double wx = state.worldPos.x, wy = state.worldPos.y, wz = state.worldPos.z;
        final int points = shape.jx.length;
        final float[] jy = new float[points];
        for (int i = 0; i < points; i++) { // seat every node on the floor
            // Seats are taken relative to the entity's height, so without a level every node sits
            // at lift height.
            final float seat = level == null ? 0f
                    : shape.seats.seat(level, i, wx + shape.jx[i], wy, wz + shape.jz[i]) - (float) wy;
            jy[i] = seat + RUPTURE_LIFT;
        }
        // front cubes spread across the width at the front, seated after the lattice nodes
        final float frontHalf = shape.halfAt(front);
        // Three cubes plus 3.5 per block of half-width, at most 16; e.g. frontHalf 1 gives 3 + 4 =
        // 7. None once the front has stopped.
        final int frontCubes = running ? Math.min(RUPTURE_FRONT_MAX,
                RUPTURE_FRONT_BASE + Math.round(frontHalf * RUPTURE_FRONT_PER_BLOCK)) : 0;
        final float[] fx = new float[frontCubes], fy = new float[frontCubes], fz = new float[frontCubes];
        for (int c = 0; c < frontCubes; c++) {
            final int l = RUPTURE_LANE_FRONT + c;
            final float u = (-1f + 2f * (c + 0.5f) / frontCubes) * frontHalf * 0.9f
                    + (noise01(state.seed, l, 1) - 0.5f) * 2f * RUPTURE_FRONT_SCATTER;
            final float along = (noise01(state.seed, l, 2) - 0.5f) * 2f * RUPTURE_FRONT_SCATTER;
            fx[c] = kx1 * (front + along) + shape.sx * u;
            fz[c] = kz1 * (front + along) + shape.sz * u;
            final float seat = level == null ? 0f
                    : shape.seats.seat(level, points + c, wx + fx[c], wy, wz + fz[c]) - (float) wy;
            fy[c] = seat + RUPTURE_LIFT;
        }
        final VoxelFlameDraw.Palette ladders = KineticComposites.ladders(state.color, state.color2);
        final int seed = state.seed;

        VfxDraw.flame(ps, sink, (pose, vc) -> {
            // crack cubes along every segment, lanes numbered continuously across segments
            int lane = 0;
            for (int s = 0; s < shape.segA.length; s++) {
                lane = crackSegment(pose, vc, shape, shape.segA[s], shape.segB[s], jy, front,
                        shape.segCross[s] ? RUPTURE_CROSS_LAG : 0f, aCube, ladders, seed, age, lane);
            }
            // the front cubes
            for (int c = 0; c < frontCubes; c++) {
                final int l = RUPTURE_LANE_FRONT + c;
                final float ang = noise01(seed, l, 4) * 6.2832f + age * 0.45f;
                cube(pose, vc, fx[c], fy[c] + 0.11f + noise01(seed, l, 3) * 0.15f, fz[c],
                        RUPTURE_FRONT_HALF, c % 3, ang, aCube, ladders.pick(seed + l)[3]);
            }
            // embers: some nodes release a cube that rises once the front has stopped
            if (past > 0f) {
            // Node 0, the apex, never releases an ember.
            for (int i = 1; i < points; i++) {
                if (noise01(seed, i, 51) >= RUPTURE_EMBER_SHARE) {
                    continue;
                }
                final int l = RUPTURE_LANE_EMBER + i;
                // Each ember waits up to RUPTURE_EMBER_STAGGER ticks into the afterglow, then
                // rises RUPTURE_EMBER_RISE blocks per tick.
                final float a = past - noise01(seed, l, 1) * RUPTURE_EMBER_STAGGER;
                if (a < 0f) {
                    continue;
                }
                final int alpha = (int) (aCube * 0.7f);
                if (alpha <= 1) {
                    continue;
                }
                final float ang = noise01(seed, l, 2) * 6.2832f + a * 0.2f;
                final float ox = (noise01(seed, l, 3) - 0.5f) * 0.4f;
                final float oz = (noise01(seed, l, 4) - 0.5f) * 0.4f;
                cube(pose, vc, shape.jx[i] + ox, jy[i] + 0.05f + a * RUPTURE_EMBER_RISE, shape.jz[i] + oz,
                        RUPTURE_EMBER_HALF, i % 3, ang, alpha, ladders.pick(seed + l)[2]);
            }
            }
            // flung debris: each node throws one or two cubes up when the front reaches it; they fall
            // under gravity and cool through the tiers
            for (int i = 1; i < points; i++) {
                // Time the front reached this node, ignoring the cross-link lag; debris lives
                // RUPTURE_FLUNG_LIFE ticks from then.
                final float t0 = shape.jd[i] / speed;
                final float a = age - t0;
                if (a < 0f || a >= RUPTURE_FLUNG_LIFE) {
                    continue;
                }
                final float envRaw = 1f - (a / RUPTURE_FLUNG_LIFE) * (a / RUPTURE_FLUNG_LIFE);
                // Quarter-stepped like the cubes: 1 until a = 3.54, then 0.75, 0.5 from 6.12, 0.25
                // from 7.9 and 0 from 9.35 ticks.
                final int alpha = (int) (aCube * (Math.round(envRaw * ENV_STEPS) / (float) ENV_STEPS));
                if (alpha <= 1) {
                    continue;
                }
                // Debris cools from tier 3 to 2 after 3 ticks and to 1 after 6.
                final int tier = a < 3f ? 3 : a < 6f ? 2 : 1;
                final int count = noise01(seed, i, 41) < 0.5f ? 2 : 1;
                for (int c = 0; c < count; c++) {
                    // A stride of 4 per node gives each node's one or two debris cubes their own
                    // lanes.
                    final int l = RUPTURE_LANE_FLUNG + i * 4 + c;
                    final float up = RUPTURE_FLUNG_UP_MIN + RUPTURE_FLUNG_UP_SPAN * noise01(seed, l, 1);
                    // Ballistic height up * a - 0.5 * g * a^2. With up 0.14 to 0.28 and g 0.018 a
                    // cube peaks after 7.8 to 15.6 ticks and gets back to the seat only after 15.6
                    // ticks or more, past the 10-tick life.
                    final float y = jy[i] + up * a - 0.5f * RUPTURE_FLUNG_GRAVITY * a * a;
                    if (y < jy[i]) {
                        continue; // landed
                    }
                    final float ox = (noise01(seed, l, 2) - 0.5f) * RUPTURE_COL_STEP * 0.6f;
                    final float oz = (noise01(seed, l, 8) - 0.5f) * RUPTURE_COL_STEP * 0.6f;
                    final float dx = (noise01(seed, l, 3) - 0.5f) * 2f * RUPTURE_FLUNG_DRIFT * a;
                    final float dz = (noise01(seed, l, 4) - 0.5f) * 2f * RUPTURE_FLUNG_DRIFT * a;
                    final float h = RUPTURE_FLUNG_HALF_MIN + RUPTURE_FLUNG_HALF_SPAN * noise01(seed, l, 5);
                    final int axis = (int) (noise01(seed, l, 6) * 3f) % 3;
                    final float ang = noise01(seed, l, 7) * 6.2832f + a * 0.4f;
                    cube(pose, vc, shape.jx[i] + ox + dx, y, shape.jz[i] + oz + dz, h, axis, ang, alpha,
                            ladders.pick(seed + l)[tier]);
                }
            }
        });

        // additive light pass
        final float light = glow * fade * state.intensity;
        if (light <= 0.01f) {
            return;
        }
        // after the front stops, the light pulses gently
        final float pulse = past > 0f ? 1f - RUPTURE_LIGHT_PULSE
                * (0.5f + 0.5f * Mth.sin(age * RUPTURE_LIGHT_PULSE_RATE)) : 1f;
        // The pulse keeps strength between 0.75 and 1 of the light; at 0.28 radians per tick one
        // cycle takes about 22 ticks.
        final float strength = light * pulse;
        // A color2 of -1 means no second colour; the heart is then the main colour lightened.
        final int heart = state.color2 == -1 ? VfxColor.lighten(state.color, 0.35f) : state.color2;
        final int core = VfxColor.lighten(heart, RUPTURE_CORE_WHITE);

        VfxDraw.additive(ps, sink, (pose, vc) -> {
            for (int s = 0; s < shape.segA.length; s++) {
                crackLight(pose, vc, shape, shape.segA[s], shape.segB[s], jy, front,
                        shape.segCross[s] ? RUPTURE_CROSS_LAG : 0f, strength, core, heart, s);
            }
            // ground fans under every other node the front has passed, brighter near the front
            for (int i = 0; i < points; i += RUPTURE_DISC_EVERY) {
                // Every other node from the apex gets a fan; nodes the front has not reached stay
                // dark.
                final float d = shape.jd[i];
                if (d > front) {
                    continue;
                }
                final float fresh = front - d < RUPTURE_FRESH ? RUPTURE_LIGHT_FRESH : 1f;
                groundFan(pose, vc, shape.jx[i], jy[i] + RUPTURE_DISC_LIFT, shape.jz[i],
                        RUPTURE_DISC_R, RUPTURE_DISC_ALPHA * strength * fresh, heart);
            }
            // ground fans spread across the front while it travels
            if (frontCubes > 0) {
                // One fan per 1.1 blocks of front width, at least one; e.g. frontHalf 1 gives
                // round(1.82) = 2.
                final int fans = Math.max(1, Math.round(2f * frontHalf / RUPTURE_FRONT_DISC_EVERY));
                for (int m = 0; m < fans; m++) {
                    final float u1 = fans == 1 ? 0f : (-1f + 2f * (m + 0.5f) / fans) * frontHalf * 0.85f;
                    // Each fan borrows the seat height of the front cube nearest its slot; e.g. 2
                    // fans over 7 cubes use cubes 2 and 5. The clamp keeps the index below
                    // frontCubes.
                    final int c = Math.min(frontCubes - 1, Math.round((m + 0.5f) / fans * frontCubes));
                    groundFan(pose, vc, kx1 * front + shape.sx * u1, fy[c] + RUPTURE_DISC_LIFT,
                            kz1 * front + shape.sz * u1, RUPTURE_FRONT_DISC_R, 88f * strength, heart);
                }
            }
        });
    }

    /** One soft strip: a bright centre line fading to the edge colour on both sides. */
    private static void strip(PoseStack.Pose pose, VertexConsumer vc, float ax, float ah, float az,
            float bx, float bh, float bz, float pnx, float pnz, float half, int centre, int edge) {
        // pn must be a unit sideways vector in the floor plane; the strip is 2 * half wide and
        // level across at each end's height.
        final Vector3f a0 = new Vector3f(ax, ah, az), b0 = new Vector3f(bx, bh, bz);
        final Vector3f aL = new Vector3f(ax - pnx * half, ah, az - pnz * half), bL = new Vector3f(bx - pnx * half, bh, bz - pnz * half);
        final Vector3f aR = new Vector3f(ax + pnx * half, ah, az + pnz * half), bR = new Vector3f(bx + pnx * half, bh, bz + pnz * half);
        // Colours blend from edge to centre across each half, giving the soft falloff; both quads
        // are two-sided.
        VelocityStreaks.quad(pose, vc, aL, edge, bL, edge, b0, centre, a0, centre, true);
        VelocityStreaks.quad(pose, vc, a0, centre, b0, centre, bR, edge, aR, edge, true);
    }

    /**
     * KINETIC_WEDGE — the outline of the rupture's trapezoid as additive strips seated on the floor,
     * with spark cubes along the two far edges. Brightness rises to a peak at half the lifetime and
     * falls off linearly on both sides.
     */
    private static void wedge(PoseStack ps, VfxDraw.Sink sink, VfxRenderState state, float life) {
        final float age = state.ageInTicks - state.delay;
        if (age < 0f) {
            return;
        }
        final float kx = (float) state.secondary.x, kz = (float) state.secondary.z;
        final float length = (float) Math.sqrt(kx * kx + kz * kz);
        if (length < 0.2f) {
            return;
        }
        final float kx1 = kx / length, kz1 = kz / length;
        final float sx = kz1, sz = -kx1; // sideways
        final float halfNear = Math.max(0.05f, VfxEntity.ruptureHalfNear(state.secondary.y));
        final float bright = VfxEntity.ruptureGlow(state.secondary.y);
        final float halfFar = Math.max(halfNear, Math.abs(state.scale));
        final float halfLife = Math.max(1f, state.lifetime) * 0.5f;
        // e.g. lifetime 20 at age 5 gives 1 - 5 / 10 = 0.5; before age 0 and after the lifetime it
        // goes negative and is clamped below.
        final float env = 1f - Math.abs(age - halfLife) / halfLife; // triangle envelope
        final float strength = Math.max(0f, env) * bright * state.intensity;
        if (strength <= 0.01f) {
            return;
        }

        final ClientLevel level = Minecraft.getInstance().level;
        final double wx = state.worldPos.x, wy = state.worldPos.y, wz = state.worldPos.z;
        final KineticComposites.FloorSeats seats = KineticComposites.floorSeats(level, state.seed, WEDGE_SEATS_MAX);
        // four edges: near side, right side, far side, left side
        final float[][] lines;
        // The near edge is centred on the origin, 2 * halfNear wide; the far edge lies at length,
        // 2 * halfFar wide.
        final float[] nl = {-sx * halfNear, -sz * halfNear}, nr = {sx * halfNear, sz * halfNear};
        final float[] fl = {kx1 * length - sx * halfFar, kz1 * length - sz * halfFar};
        final float[] fr = {kx1 * length + sx * halfFar, kz1 * length + sz * halfFar};
        // Pairs give the edges near, right, far, left; polys keeps this order, so indices 1 and 2
        // are the right and far edges used for sparks.
        final float[][] edges = {nl, nr, nr, fr, fr, fl, fl, nl};
        final List<float[]> polys = new ArrayList<>(4);
        int slot = 0;
        for (int e = 0; e < 4; e++) { // subdivide each edge and seat its points on the floor
            final float[] a = edges[e * 2], b = edges[e * 2 + 1];
            final float dx = b[0] - a[0], dz = b[1] - a[1];
            final float len = (float) Math.sqrt(dx * dx + dz * dz);
            // At least one piece per edge, each at most 0.75 long; a corner is seated once for
            // each edge that uses it.
            final int n = Math.max(1, Mth.ceil(len / WEDGE_SAMPLE));
            final float[] pts = new float[(n + 1) * 3];
            for (int i = 0; i <= n; i++) {
                final float t = (float) i / n;
                final float x = a[0] + dx * t, z = a[1] + dz * t;
                // Slots run on across all four edges; the total is the sum of n + 1 per edge, e.g.
                // 30 for length 6, halfNear 0.5 and halfFar 2, against a cache of WEDGE_SEATS_MAX
                // slots.
                final float y = level == null ? 0f : seats.seat(level, slot++, wx + x, wy, wz + z) - (float) wy;
                pts[i * 3] = x;
                pts[i * 3 + 1] = y + WEDGE_LIFT;
                pts[i * 3 + 2] = z;
            }
            polys.add(pts);
        }
        lines = polys.toArray(new float[0][]);

        final int heart = state.color2 == -1 ? VfxColor.lighten(state.color, 0.35f) : state.color2;
        final int core = VfxColor.lighten(heart, WEDGE_CORE_WHITE);
        final int coreA = VfxColor.argb(Math.min(255, Math.round(WEDGE_CORE_ALPHA * strength)), core);
        final int haloA = VfxColor.argb(Math.min(255, Math.round(WEDGE_HALO_ALPHA * strength)), heart);
        final int haloRim = VfxColor.argb(0, heart);
        final VoxelFlameDraw.Palette ladders = KineticComposites.ladders(state.color, state.color2);
        final int seed = state.seed;
        final int aSpark = Math.round(WEDGE_SPECK_ALPHA * strength);

        VfxDraw.additive(ps, sink, (pose, vc) -> {
            for (final float[] pts : lines) {
                for (int i = 0; i + 3 < pts.length; i += 3) {
                    final float dx = pts[i + 3] - pts[i], dz = pts[i + 5] - pts[i + 2];
                    final float len = (float) Math.sqrt(dx * dx + dz * dz);
                    if (len < 0.001f) {
                        continue;
                    }
                    final float pnx = -dz / len, pnz = dx / len;
                    strip(pose, vc, pts[i], pts[i + 1], pts[i + 2], pts[i + 3], pts[i + 4], pts[i + 5],
                            pnx, pnz, WEDGE_HALO_HALF, haloA, haloRim);
                    // Raised 0.005 above the halo so the core and halo strips do not share a
                    // plane.
                    strip(pose, vc, pts[i], pts[i + 1] + 0.005f, pts[i + 2],
                            pts[i + 3], pts[i + 4] + 0.005f, pts[i + 5],
                            pnx, pnz, WEDGE_CORE_HALF, coreA, coreA);
                }
            }
        });

        // Sparks are skipped below alpha 3, after the strips have already been drawn.
        if (aSpark <= 2) {
            return;
        }
        VfxDraw.flame(ps, sink, (pose, vc) -> {
            for (int e = 1; e <= 2; e++) { // sparks only on the right and far edges
                final float[] pts = polys.get(e);
                final int segs = pts.length / 3 - 1;
                // Pieces times the sample step, so never shorter than the true edge length.
                final float edgeLen = segs * WEDGE_SAMPLE;
                // One spark slot per 1.4 blocks, at least one.
                final int slots = Math.max(1, Mth.floor(edgeLen / WEDGE_SPECK_EVERY));
                for (int s = 0; s < slots; s++) {
                    // Lanes stay unique while an edge has fewer than 100 slots.
                    final int lane = e * 100 + s;
                    if (noise01(seed, lane, 61) > WEDGE_SPECK_SHARE) {
                        continue;
                    }
                    final float t = (s + noise01(seed, lane, 62)) / slots;
                    final float f = t * segs;
                    // Clamped so t = 1 lands on the last piece with u = 1 instead of past the
                    // array.
                    final int i = Math.min(segs - 1, (int) f);
                    final float u = f - i;
                    final float x = Mth.lerp(u, pts[i * 3], pts[i * 3 + 3]);
                    final float y = Mth.lerp(u, pts[i * 3 + 1], pts[i * 3 + 4]) + 0.04f
                            + noise01(seed, lane, 63) * 0.12f;
                    final float z = Mth.lerp(u, pts[i * 3 + 2], pts[i * 3 + 5]);
                    final float ang = noise01(seed, lane, 64) * 6.2832f + age * 0.3f;
                    cube(pose, vc, x, y, z, WEDGE_SPECK_HALF, s % 3, ang, aSpark,
                            ladders.pick(seed + lane)[noise01(seed, lane, 65) < 0.5f ? 2 : 3]);
                }
            }
        });
    }

    /**
     * Light strips along one crack segment, clipped to the front: a wide halo fading to transparent
     * at its edges and a narrow bright core.
     */
    private static void crackLight(PoseStack.Pose pose, VertexConsumer vc, RuptureShape shape,
            int a, int b, float[] jy, float front, float lag, float strength, int core, int heart, int seg) {
        // Run the strip from the end the front reaches first.
        if (shape.jd[a] > shape.jd[b]) {
            final int swap = a;
            a = b;
            b = swap;
        }
        // The lag lights cross links as if they lay RUPTURE_CROSS_LAG further along, so they open
        // behind the front.
        final float dA = shape.jd[a] + lag, dB = shape.jd[b] + lag;
        if (Math.min(dA, dB) > front) {
            return; // the front has not reached this segment
        }
        // clip the segment at the front
        float t1 = 1f;
        // Clips linearly from end a toward b at the front; the 0.0001 check avoids dividing by a
        // near-zero span.
        if (Math.max(dA, dB) > front && Math.abs(dB - dA) > 0.0001f) {
            t1 = Mth.clamp((front - dA) / (dB - dA), 0f, 1f);
            // A sliver under 1% of the segment is skipped rather than drawn as a degenerate strip.
            if (t1 <= 0.01f) {
                return;
            }
        }
        // Freshness is judged from the segment's nearer end.
        final float fresh = front - Math.min(dA, dB) < RUPTURE_FRESH ? RUPTURE_LIGHT_FRESH : 1f;
        final float ax = shape.jx[a], az = shape.jz[a];
        final float ay = jy[a] + RUPTURE_LIGHT_LIFT;
        final float bx = Mth.lerp(t1, ax, shape.jx[b]);
        final float bz = Mth.lerp(t1, az, shape.jz[b]);
        final float by = Mth.lerp(t1, jy[a], jy[b]) + RUPTURE_LIGHT_LIFT;
        final float dx = bx - ax, dz = bz - az;
        final float len = (float) Math.sqrt(dx * dx + dz * dz);
        if (len < 0.001f) {
            return;
        }
        final float px = -dz / len, pz = dx / len;          // sideways, across the crack
        final int haloA = VfxColor.argb(Math.min(255, Math.round(RUPTURE_HALO_ALPHA * strength * fresh)), heart);
        final int haloRim = VfxColor.argb(0, heart);
        final int coreA = VfxColor.argb(Math.min(255, Math.round(RUPTURE_CORE_ALPHA * strength * fresh)), core);
        strip(pose, vc, ax, ay, az, bx, by, bz, px, pz, RUPTURE_HALO_HALF, haloA, haloRim);
        // The core sits 0.005 above the halo so the two overlapping strips do not share a plane.
        strip(pose, vc, ax, ay + 0.005f, az, bx, by + 0.005f, bz, px, pz, RUPTURE_CORE_HALF, coreA, coreA);
    }

    /** A flat disc on the ground, opaque at the centre and transparent at the rim. */
    private static void groundFan(PoseStack.Pose pose, VertexConsumer vc, float x, float y, float z, float r, float alpha, int rgb) {
        final int a = Math.min(255, Math.round(alpha));
        // Fans under alpha 3 are skipped; alpha is rounded and capped at 255.
        if (a <= 2) {
            return;
        }
        final int centre = VfxColor.argb(a, rgb);
        final int rim = VfxColor.argb(0, rgb);
        // Ten triangles from the centre, fading to alpha 0 at the rim.
        for (int i = 0; i < RUPTURE_FAN_SEGS; i++) {
            final float a0 = 6.2832f * i / RUPTURE_FAN_SEGS, a1 = 6.2832f * (i + 1) / RUPTURE_FAN_SEGS;
            VelocityStreaks.tri(pose, vc,
                    x, y, z, centre,
                    x + Mth.cos(a0) * r, y, z + Mth.sin(a0) * r, rim,
                    x + Mth.cos(a1) * r, y, z + Mth.sin(a1) * r, rim, true);
        }
    }

    /** Paint one crack segment as cubes spaced along it, skipping those the front has not reached.
     * Returns the lane counter for the next segment. */
    @SuppressWarnings("AssignmentToMethodParameter")
    private static int crackSegment(PoseStack.Pose pose, VertexConsumer vc, RuptureShape shape,
            int a, int b, float[] jy, float front, float lag, int aCube, VoxelFlameDraw.Palette ladders,
            int seed, float age, int lane) {
        final float dxs = shape.jx[b] - shape.jx[a], dzs = shape.jz[b] - shape.jz[a];
        final float segLen = (float) Math.sqrt(dxs * dxs + dzs * dzs);
        // ceil(segLen / 0.26), at least 1; e.g. a 1-block link gets 4 cubes.
        final int cubes = Math.max(1, Mth.ceil(segLen / RUPTURE_CRACK_SPACING));
        // Lane advances for every cube, drawn or skipped, so each cube keeps the same lane (and so
        // the same noise, colour and flicker) from frame to frame as the front sweeps over it.
        for (int k = 0; k < cubes; k++, lane++) {
            final float t = (k + 0.5f) / cubes;
            final float d = Mth.lerp(t, shape.jd[a], shape.jd[b]) + lag;
            if (d > front) {
                continue; // the front has not reached this cube
            }
            // Cubes within RUPTURE_FRESH blocks behind the front are always lit at tier 3 and 1.35
            // times larger.
            final boolean fresh = front - d < RUPTURE_FRESH;
            // Of the older cubes, 35% stay lit at tier 1 or 2; the rest take the seam colour.
            final boolean lit = fresh || noise01(seed, lane, 31) < RUPTURE_LIT_SHARE;
            final int rgb = lit
                    ? ladders.pick(seed + lane)[fresh ? 3 : (noise01(seed, lane, 32) < 0.5f ? 1 : 2)]
                    : RUPTURE_SEAM_RGB;
            final float half = RUPTURE_CRACK_HALF * (0.75f + 0.5f * noise01(seed, lane, 33))
                    * (fresh ? RUPTURE_FRESH_FAT : 1f);
            // older lit cubes flicker gently
            final int alpha = lit && !fresh
                    ? (int) (aCube * (0.8f + 0.2f * Mth.sin(age * 0.6f + lane))) : aCube;
            final int axis = (int) (noise01(seed, lane, 34) * 3f) % 3;
            // Unlit seam cubes do not turn.
            final float ang = noise01(seed, lane, 35) * 6.2832f + (lit ? age * 0.12f : 0f);
            // Raised by the cube's half-size, so larger fresh cubes rise with their size.
            cube(pose, vc,
                    Mth.lerp(t, shape.jx[a], shape.jx[b]),
                    Mth.lerp(t, jy[a], jy[b]) + half,
                    Mth.lerp(t, shape.jz[a], shape.jz[b]),
                    half, axis, ang, alpha, rgb);
        }
        return lane;
    }

}
