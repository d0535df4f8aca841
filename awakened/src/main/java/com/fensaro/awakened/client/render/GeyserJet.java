/*
 * Draws a water geyser from one render state, taking the collapse path when secondary.y is
 * negative and the live path otherwise. While live, the fuse shows a churning puddle with sparse
 * spray; after it, a Jet is built from the rider's offset, stored in LAST, made to spill cubes
 * into a per-geyser pool once per new game tick, and queued for drawing as column, rim tips and
 * foot ring. On its first collapse frame a geyser takes the recent live frame, or rebuilds one,
 * into an Ending kept in HELD, throws a burst and hooks a landing splash. Later collapse frames
 * shed falling cubes tick by tick while the rest fade. THROWN, LAST and HELD are static maps
 * shared by all geysers, each pruned of stale entries once it holds more than 32.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.Lab;
import com.fensaro.awakened.core.Terrain;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The geyser's visuals: a churning puddle during the fuse, then a column of water cubes that widens
 * toward its top and leans toward the rider. When the geyser stops, the column dissolves over
 * {@link #DISSOLVE} ticks; a share of its cubes falls into a {@link WaterCubePool}, the rest vanish
 * in place.
 */
final class GeyserJet {

    /**
     * Only static members; never instantiated.
     */
    private GeyserJet() {}

    // ---- tunables -------------------------------------------------------------------------
    private static final Lab.Value CUBE   = Lab.CLIENT.def("hydro.geyser.cube", 0.5, 0.2, 1.0, 0.05);
    /**
     * Base column radius, multiplied by the thickness k in rBase.
     */
    private static final Lab.Value RADIUS = Lab.CLIENT.def("hydro.geyser.radius", 0.7, 0.2, 2.0, 0.05);
    /**
     * Minimum top-width multiplier in widen; tall columns may widen further.
     */
    private static final Lab.Value WIDEN  = Lab.CLIENT.def("hydro.geyser.widen", 1.6, 1.0, 3.0, 0.05);
    /**
     * Rise passed to the outer column; the inner core uses 1.4 times it.
     */
    private static final Lab.Value RISE      = Lab.CLIENT.def("hydro.geyser.rise", 0.35, 0.0, 1.5, 0.01);
    /**
     * Churn passed only to the outer column; the core gets 0.
     */
    private static final Lab.Value CHURN     = Lab.CLIENT.def("hydro.geyser.churn", 0.09, 0.0, 0.5, 0.01);
    /**
     * Spray cubes spilled per elapsed tick, with at most 2 ticks counted.
     */
    private static final Lab.Value SPRAY     = Lab.CLIENT.def("hydro.geyser.spray", 2.0, 0.0, 10.0, 1.0);
    /**
     * Cubes thrown by burst when the jet stops; also counted in the falling total that sets the
     * landing threshold.
     */
    private static final Lab.Value BURST      = Lab.CLIENT.def("hydro.geyser.burst", 14.0, 0.0, 60.0, 1.0);
    /**
     * Burst cube size as a fraction of the cube size, varied by 0.6 to 1.2 per cube.
     */
    private static final Lab.Value BURST_SIZE = Lab.CLIENT.def("hydro.geyser.burst_size", 0.55, 0.2, 1.5, 0.05);
    /**
     * Read as a float for dissolve progress and as an int to cap the shed tick.
     */
    private static final Lab.Value DISSOLVE   = Lab.CLIENT.def("hydro.geyser.dissolve_ticks", 7.0, 3.0, 10.0, 1.0);
    /**
     * Drift passed to the outer column, halved for the core, and multiplied by FALL_DRIFT for shed
     * cubes.
     */
    private static final Lab.Value DRIFT      = Lab.CLIENT.def("hydro.geyser.drift", 0.5, 0.0, 2.0, 0.05);
    /**
     * Upper bound on the falling share; begin also caps it by FALL_MAX divided by the column's
     * cube count.
     */
    private static final Lab.Value FALL_SHARE = Lab.CLIENT.def("hydro.geyser.fall_share", 0.3, 0.0, 1.0, 0.05);
    /**
     * Foam alpha relative to water alpha; also scales the spray whiteness.
     */
    private static final Lab.Value FOAM       = Lab.CLIENT.def("hydro.geyser.foam", 0.6, 0.0, 1.5, 0.05);

    /**
     * The top's horizontal offset is scaled down to at most this length: a rider 8 blocks off
     * sideways gives a scale of 0.5.
     */
    private static final float MAX_LEAN = 4.0f;
    /** Highest the jet's top may sit above the vent. */
    private static final float MAX_HEIGHT = 30.0f;
    /** How far the top is lowered when the rider sees the jet in first person. */
    private static final float OWN_VIEW_DROP = 1.4f;
    /**
     * Opacity factor handed to faint for the first-person column.
     */
    private static final float OWN_VIEW_ALPHA = 0.5f;
    private static final float SHELL_LIFT = 0.06f;
    /** Cubes on the top rim that grow and then tip over. */
    private static final int RIM_TIPS = 8;
    /**
     * Base beats per tick of a rim tip; each slot runs at 0.8 to 1.2 times this.
     */
    private static final float TIP_RATE = 0.12f;
    /**
     * Tip angle reached at the end of a beat: halfway through the tipping part (phase 0.65) gives
     * 100 * 0.35 / 0.7 = 50 degrees.
     */
    private static final float TIP_DEG = 100f;
    /**
     * Fraction of each beat spent growing before the tip starts.
     */
    private static final float TIP_GROW = 0.3f;
    /** Longest life, in ticks, of a spilled cube. */
    private static final int SPILL_LIFE = 34;
    /**
     * Spin of spilled rim tips; spray and burst cubes get a random spin between minus and plus
     * this.
     */
    private static final float SPILL_SPIN = 16f;
    /** Fraction of the dissolve over which cubes loosen and the rim fades. */
    private static final float LOOSE_SPAN = 0.45f;
    /** Fraction of the dissolve over which the vanish flash plays. */
    private static final float FLASH = 0.6f;

    /** Most cubes a collapsing column sheds as falling cubes. */
    private static final int FALL_MAX = 64;

    /** Settle window, in ticks, handed to falling cubes. */
    private static final int SETTLE = 20;

    /** Horizontal drift of shed cubes, scaled by the drift tunable. */
    private static final float FALL_DRIFT = 0.08f;

    /** Spin of shed cubes. */
    private static final float FALL_SPIN = 7f;

    private static final int LOOK_DOWN = 48;

    /**
     * onLanded receives this fraction of the cubes expected to fall, rounded and at least 1.
     */
    private static final float LANDED_SHARE = 0.4f;
    /**
     * Splash particles per landing callback.
     */
    private static final int LANDED_SPLASH = 12;

    /**
     * Multiplies the foam alpha to give the spray look's third value.
     */
    private static final float SPRAY_WHITE = 0.5f;

    // ---- state ----------------------------------------------------------------------------

    private static final Map<Integer, Long> THROWN = new HashMap<>();
    /**
     * Last live Frame per rider id; stopped removes it, so a frame serves only one collapse.
     */
    private static final Map<Integer, Frame> LAST = new HashMap<>();
    /**
     * Ending per geyser seed, made on the first collapse frame and reused after that; entries
     * leave only through pruning in remember.
     */
    private static final Map<Integer, Ending> HELD = new HashMap<>();

    /** The jet as last drawn live, kept so a collapse can start from it. */
    private record Frame(int seed, float time, Jet jet, long tick) implements Stamped {}

    /** Water, foam and spray looks for one frame; {@link Paints#faint} drops the foam. */
    private record Paints(WaterMesh.Paint water, WaterMesh.Paint foam, WaterCubeSpray.Look spray) {

        /**
         * Multiplies water opacity by factor and passes a null foam, so callers draw no foam
         * layer; the spray look is kept.
         */
        Paints faint(float factor) {
            return new Paints(water.alpha(water.opacity() * factor), null, spray);
        }

        /**
         * Alpha is min(1, 0.8 * intensity) * fade: intensity 0.5 gives 0.4, and intensity 1.5 is
         * capped at 1.
         */
        static Paints of(VfxRenderState st, float fade) {
            float alpha = Math.min(1f, 0.8f * st.intensity) * fade;
            var water = WaterMesh.Paint.of(st.color, alpha, st.lightCoords);
            float foam = FOAM.getF();
            return new Paints(water, water.foam(alpha * foam),
                    new WaterCubeSpray.Look(st.color, alpha, alpha * foam * SPRAY_WHITE));
        }
    }

    // ---- sink -----------------------------------------------------------------------------

    static void draw(PoseStack ps, VfxDraw.Sink sink, VfxRenderState st, float life) {
        // With no client level nothing is drawn.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // A negative secondary.y marks a stopped geyser; otherwise it holds the fuse length.
        if (st.secondary.y < 0) {
            collapse(ps, level, st);
        } else {
            live(ps, level, st);
        }
    }

    /** Fuse rumble before the eruption, then the column leaning toward its rider. */
    private static void live(PoseStack ps, ClientLevel level, VfxRenderState st) {
        // pt is the fraction of age past the whole tick and serves as the partial tick for the
        // rider's position.
        float age = st.ageInTicks;
        float pt = age - Mth.floor(age);
        // Fuse and eruption lengths arrive as doubles in secondary.y and .z and are rounded to
        // whole ticks.
        int fuse = Math.round((float) st.secondary.y);
        int erupt = Math.round((float) st.secondary.z);
        float k = thickness(st);
        int seed = st.seed;
        Paints paints = Paints.of(st, 1f);
        float cube = CUBE.getF();

        if (age < fuse) {
            // u runs from 0 to 1 across the fuse and swells the puddle and ring in rumble.
            float u = age / Math.max(1f, fuse);
            // Sparse spray from the vent on every other tick of the fuse.
            int ticks = newTicks(level, seed);
            // newTicks returns 0 when no game tick has passed for this seed, so spray is thrown at
            // most once per tick however often frames draw; the odd-tick test halves that again.
            if (ticks > 0 && Mth.floor(age) % 2 == 1) {
                WaterCubeSpray.burst(level, owner(seed), st.worldPos, Vec3.ZERO,
                        WaterCubeSpray.Burst.of(2, 0.04f, cube * 0.4f)
                                .scattered(0.5f * k).lifted(0.12f + 0.1f * u).lasting(12),
                        paints.spray());
            }
            // Drawing is deferred to the frame pass; the lambda captures this frame's values.
            WaterFramePass.queue(ps, (pose, vc) -> rumble(ground(pose), vc, paints, u, age, k, cube, seed));
            return;
        }
        // t counts ticks since the eruption began; after erupt ticks nothing is drawn.
        float t = age - fuse;
        if (t > erupt) {
            return;
        }
        // The rider id is packed in secondary.x; with no rider entity the top sits at 2 + 2.5 *
        // scale.
        Top top = Top.of(level.getEntity(VfxEntity.idFromSecondary(st.secondary.x)), st, pt,
                2.0f + 2.5f * st.scale);
        float ty = top.ty(), lx = top.lx(), lz = top.lz();
        boolean ownView = top.ownView();
        // Reaches the rider, and grows to full base height over the first ticks.
        float h = Math.max(ty + 0.06f, 1.3f * k * Math.min(1f, (t + 0.5f) / 1.5f));
        Jet jet = new Jet(h, lx, lz, k, cube, seed);
        // Stored under the rider id, which a collapse state reads from secondary.z in stopped.
        remember(LAST, riderId(st.secondary.x),
                new Frame(seed, age, jet, level.getGameTime()), level);

        // Spilling depends on elapsed game ticks, so it runs only when at least one new tick has
        // passed.
        int ticks = newTicks(level, seed);
        if (ticks > 0) {
            spill(level, st, jet, paints, age, ticks, ownView);
        }

        WaterFramePass.queue(ps, (pose, vc) -> {
            PoseStack.Pose g = ground(pose);
            // Seen in first person the column is drawn faint and without rim tips.
            jet.draw(g, vc, ownView ? paints.faint(OWN_VIEW_ALPHA) : paints, age, null);
            if (!ownView) {
                jet.rimTips(g, vc, paints, age, 1f);
            }
            foot(g, vc, paints, jet.rBase(), age, seed, 1f);
        });
    }

    /** The rider's offset from the vent, with the lean clamped to {@link #MAX_LEAN}. */
    private record Top(float lx, float lz, float ty, boolean ownView) {

        /**
         * For an offset of (6, 10, 8) the lean is 10, the scale 0.4, so lx = 2.4, lz = 3.2 and ty
         * = min(30, 10) = 10.
         */
        static Top of(Entity rider, VfxRenderState st, float pt, float fallback) {
            if (rider == null) {
                return new Top(0f, 0f, fallback, false);
            }
            // In first person the top is lowered by OWN_VIEW_DROP.
            boolean ownView = HydroHands.ownFirstPerson(rider);
            Vec3 rel = rider.getPosition(pt).subtract(st.worldPos);
            float lean = (float) Math.sqrt(rel.x * rel.x + rel.z * rel.z);
            float cut = lean > MAX_LEAN ? MAX_LEAN / lean : 1f;
            return new Top((float) rel.x * cut, (float) rel.z * cut,
                    (float) Math.min(MAX_HEIGHT, rel.y) - (ownView ? OWN_VIEW_DROP : 0f), ownView);
        }
    }

    /**
     * Scale 1 gives 1.1; scale 0 gives 0.85.
     */
    private static float thickness(VfxRenderState st) {
        return 0.85f + 0.25f * st.scale;
    }

    /** A copy of the pose shifted slightly below the vent. */
    private static PoseStack.Pose ground(PoseStack.Pose pose) {
        PoseStack.Pose g = pose.copy();
        g.pose().translate(0f, -0.049999997f, 0f);
        return g;
    }

    /** Spray pool key, one per geyser. */
    private static String owner(int id) {
        // Keys the cube pool; begin, shed and spill all reach the same pool through it.
        return "geyser" + id;
    }

    // ---- geometry --------------------------------------------------------------------------

    private record Jet(float h, float lx, float lz, float k, float cube, int seed) {

        /**
         * Column radius at its foot, before widen.
         */
        float rBase() {
            return RADIUS.getF() * k;
        }

        /** Radius multiplier along the column: from 1 at the foot to the top's width, with a bulge
         *  near the foot. */
        float widen(float s) {
            // At s = 0 this gives 1 + 0.6 = 1.6, the bulge at the foot; at s = 1 it gives the top
            // value alone.
            s = Mth.clamp(s, 0f, 1f);
            // A tall jet widens more: h = 30 with rBase 0.77 gives 0.06 * 30 / 0.77 = 2.34, which
            // beats the default 1.6.
            float top = Math.max(WIDEN.getF(), 0.06f * h / rBase());
            return Mth.lerp(s, 1f, top) + 0.6f * (float) Math.pow(1f - s, 6);
        }

        /** Horizontal offset at height {@code y}, quadratic so the column curves toward the top. */
        void bend(float y, Vector3f out) {
            // Offset grows with the square of relative height: at mid height it is a quarter of
            // (lx, lz), at the top all of it. The 0.3 floor keeps very short jets from bending
            // sharply.
            float s = y / Math.max(0.3f, h);
            out.set(lx * s * s, 0f, lz * s * s);
        }

        float rTop() {
            return rBase() * widen(1f);
        }

        /** Draws the main column and a thin inner core. */
        void draw(PoseStack.Pose pose, VertexConsumer vc, Paints p, float time,
                  WaterBlocks.Loosen loosen) {
            // Columns shorter than 0.05 are skipped.
            if (h < 0.05f) {
                return;
            }
            var bend = (WaterBlocks.Bend) this::bend;
            float drift = DRIFT.getF();
            // Outer column with churn and taper, then an inner core of radius cube * 0.3 with no
            // taper, faster rise, no churn and seed + 1. The core shows foam only while loosening.
            WaterBlocks.column(pose, vc, p.water(), p.foam(), column(time), taper(time),
                    bend, loosen, drift);
            WaterBlocks.column(pose, vc, p.water(), loosen == null ? null : p.foam(),
                    new WaterBlocks.Column(cube * 0.3f, h, cube, RISE.getF() * 1.4f, 0f, 0f, time, seed + 1),
                    null, bend, loosen, drift * 0.5f);
        }

        /**
         * Begin and shed rebuild the column with the frozen frame's time and seed, so the cubes
         * they enumerate match, ring for ring, the ones draw shows.
         */
        WaterBlocks.Column column(float time) {
            return new WaterBlocks.Column(rBase(), h, cube, RISE.getF(), CHURN.getF(), 0.1f, time, seed);
        }

        /** The widening along the column with a slow travelling wobble. */
        WaterMesh.Spine.Radius taper(float time) {
            // The wobble swings the radius by 12 percent, with a per-seed phase so neighbouring
            // geysers differ.
            float full = Math.max(0.3f, h);
            float phase = WaterMesh.noise01(seed, 0, 5) * 6.2831855f;
            return s -> {
                float y = s * h;
                return widen(y / full) * (1f + 0.12f * Mth.sin(y * 1.3f - time * 0.9f + phase));
            };
        }

        /** Angle of rim tip {@code i}, jittered per slot. */
        float tipAngle(int i) {
            // Eight slots spaced a full turn apart, each pushed forward by up to half a slot.
            return 6.2831855f * (i + 0.5f * WaterMesh.noise01(seed, i, 51)) / RIM_TIPS;
        }

        /**
         * The integer part counts finished beats, which spill uses to release tips; the fraction
         * is the phase within the current beat.
         */
        float tipBeat(int i, float time) {
            return time * TIP_RATE * (0.8f + 0.4f * WaterMesh.noise01(seed, i, 52))
                    + WaterMesh.noise01(seed, i, 53);
        }

        /** Cubes on the top rim that grow, then tip over outward; {@code left} fades them out. */
        void rimTips(PoseStack.Pose pose, VertexConsumer vc, Paints p, float time, float left) {
            // A private stack seeded with the caller's matrices, so the push and pop for each tip
            // leave the caller's pose untouched.
            PoseStack local = new PoseStack();
            local.last().pose().set(pose.pose());
            local.last().normal().set(pose.normal());
            float r = rTop();
            Vector3f off = new Vector3f();
            bend(h, off);
            // The fractional beat grows the cube first, then tips it up to TIP_DEG.
            for (int i = 0; i < RIM_TIPS; i++) {
                float a = tipAngle(i);
                float f = tipBeat(i, time);
                float ph = f - Mth.floor(f);
                // Size grows linearly through the first TIP_GROW of a beat and is scaled by left;
                // below 0.03 the tip is skipped.
                float size = cube * 0.9f * Math.min(1f, ph / TIP_GROW) * left;
                if (size < 0.03f) {
                    continue;
                }
                float tip = ph < TIP_GROW ? 0f : TIP_DEG * (ph - TIP_GROW) / (1f - TIP_GROW);
                local.pushPose();
                local.translate(off.x + Mth.cos(a) * r, h - cube * 0.5f, off.z + Mth.sin(a) * r);
                // Face the cube outward along angle a.
                local.mulPose(Axis.YP.rotation(Mth.HALF_PI - a));
                // Only even slots get foam.
                WaterBlocks.tippedCube(local, vc, p.water(), (i & 1) == 0 ? p.foam() : null,
                        0f, 0f, 0f, size, tip);
                local.popPose();
            }
        }
    }

    // ---- spill -----------------------------------------------------------------------------

    /** Throws rim tips that just finished a beat, plus spray, from the top into the cube pool. */
    private static void spill(ClientLevel level, VfxRenderState st, Jet jet, Paints p, float age,
                              int ticks, boolean ownView) {
        // The top position in the world: the foot slightly below the vent plus the bend offset at
        // the full height.
        Vector3f off = new Vector3f();
        jet.bend(jet.h(), off);
        Vec3 foot = st.worldPos.add(0, -0.06f, 0);
        Vec3 top = foot.add(off.x, jet.h(), off.z);
        WaterCubePool pool = WaterCubeSpray.pool(level, owner(st.seed), p.spray());
        float r = jet.rTop();
        float cube = jet.cube();
        RandomSource rnd = level.getRandom();

        if (!ownView) {
            float now = Mth.floor(age);
            for (int i = 0; i < RIM_TIPS; i++) {
                // A tip spills when the integer part of its beat changed between now and ticks
                // earlier, that is, when it just finished a beat. Floored age makes the answer the
                // same on every frame of a tick.
                if (Mth.floor(jet.tipBeat(i, now)) == Mth.floor(jet.tipBeat(i, now - ticks))) {
                    continue;
                }
                float a = jet.tipAngle(i);
                float out = 0.12f + 0.08f * rnd.nextFloat();
                // Spilled tips start just outside the top rim.
                float at = r + cube * 0.4f;
                pool.add(level, top.add(Mth.cos(a) * at, 0f, Mth.sin(a) * at),
                        new Vec3(Mth.cos(a) * out, 0.1f, Mth.sin(a) * out),
                        WaterBlocks.yawOutward(a), TIP_DEG, SPILL_SPIN, cube * 0.85f,
                        lifeAbove(top.y, 0.1f, foot.y + cube), (i & 1) == 0, foot.y);
            }
        }

        // With SPRAY 2 and 4 elapsed ticks this throws 2 * 2 = 4 spray cubes.
        int n = SPRAY.getI() * Math.min(ticks, 2);
        for (int i = 0; i < n; i++) {
            float a = rnd.nextFloat() * Mth.TWO_PI;
            float out = 0.12f + 0.14f * rnd.nextFloat();
            // In first person the spray starts 0.8 outside the rim and moves slightly downward.
            float lift = ownView ? -0.05f : 0.15f + 0.25f * rnd.nextFloat();
            float from = ownView ? r + 0.8f : r * (0.5f + 0.5f * rnd.nextFloat());
            pool.add(level, top.add(Mth.cos(a) * from, 0f, Mth.sin(a) * from),
                    new Vec3(Mth.cos(a) * out, lift, Mth.sin(a) * out), WaterBlocks.yawOutward(a),
                    0f, SPILL_SPIN * (2f * rnd.nextFloat() - 1f), cube * (0.5f + 0.35f * rnd.nextFloat()),
                    lifeAbove(top.y, lift, foot.y + cube), rnd.nextFloat() < 0.4f, foot.y);
        }
    }

    /** Life of a spilled cube: its fall time to the floor, kept between 4 and {@link #SPILL_LIFE}. */
    private static int lifeAbove(double y, float vy, double floor) {
        // A computed fall of 50 ticks becomes 34; a fall of 2 becomes 4.
        return Math.max(4, Math.min(SPILL_LIFE, WaterCubePool.fallTicks(y, vy, floor)));
    }

    // ---- foot ------------------------------------------------------------------------------

    private static void foot(PoseStack.Pose pose, VertexConsumer vc, Paints p, float rBase, float time,
                             int seed, float left) {
        // Ring radius is 1.6 times the base radius; left shrinks its cube height and amplitude
        // during a collapse.
        float cube = CUBE.getF();
        WaterBlocks.ring(pose, vc, p.water(), p.foam(), rBase * 1.6f, cube, cube * 0.7f * left,
                0.08f * left, 0.35f, time * 3f, seed + 7);
    }

    /** The fuse: a churning puddle and ring that swell as the eruption nears. */
    private static void rumble(PoseStack.Pose pose, VertexConsumer vc, Paints p,
                               float u, float time, float k, float cube, int seed) {
        // beat is |sin(time * pi / 2)|, which peaks once every 2 ticks.
        float beat = Math.abs(Mth.sin(time * Mth.PI / 2f));
        // The puddle radius grows from 0.45k to 1.15k over the fuse.
        float rr = (0.45f + 0.7f * u) * k;
        float c = cube * 0.8f;
        WaterCubeGrid g = WaterBlocks.puddle(rr * 0.85f, c, c * 0.3f, 0.3f, seed);
        for (int kx = 0; kx < g.cols(); kx++) {
            for (int r = 0; r < g.rows(); r++) {
                float h0 = g.height(kx, r);
                if (h0 <= 0f) {
                    continue;
                }
                float x = g.x(kx), z = g.z(r);
                // mid is 1 at the centre and 0 at radius rr or beyond.
                float mid = 1f - Math.min(1f, Mth.sqrt(x * x + z * z) / Math.max(0.1f, rr));
                float churn = 0.5f + 0.5f * Mth.sin(time * 1.4f + Mth.TWO_PI
                        * WaterMesh.noise01(seed, kx * 31 + r, 61));
                // At u = 1, mid = 1, churn = 1 and beat = 1 a cell rises by c * 1.4; early in the
                // fuse it rises by only about c * 0.2 * churn.
                g.set(kx, r, h0 + c * (0.2f + 1.2f * u * mid) * churn * (0.8f + 0.2f * beat));
                // Cells churned above 0.8 are flashed.
                g.flash(kx, r, churn > 0.8f ? 0.6f : 0f);
            }
        }
        g.drawWater(pose, vc, p.water(), false);
        var sheen = p.water().sheen(p.water().opacity() * 0.3f);
        // The foam pass draws a sheen at 30 percent of the water opacity.
        WaterFramePass.foam(pose, vc, (fp, fvc) ->
                g.drawFoam(fp, fvc, sheen, (kx, r, h) -> 0.4f));
        WaterBlocks.ring(pose, vc, p.water(), p.foam(), rr, cube, cube * (0.3f + 0.9f * u)
                * (0.8f + 0.2f * beat), 0.1f, 0.4f, time * 3f, seed + 3);
    }

    // ---- collapse ---------------------------------------------------------------------------

    /** Dissolves the stopped jet: falling cubes are shed tick by tick, the rest loosen in place. */
    private static void collapse(PoseStack ps, ClientLevel level, VfxRenderState st) {
        float age = st.ageInTicks;
        float dissolve = DISSOLVE.getF();
        // u is dissolve progress; once it reaches 1 nothing is drawn.
        float u = age / Math.max(1f, dissolve);
        if (u >= 1f) {
            return;
        }
        // The collapse state carries its rider id in secondary.z.
        boolean ownView = ownView(level, st);
        Paints paints = Paints.of(st, 1f);
        // The Ending is built only on a geyser's first collapse frame, so the burst and landing
        // hook happen once.
        Ending end = HELD.get(st.seed);
        if (end == null) {
            end = begin(level, st, paints, ownView);
            remember(HELD, st.seed, end, level);
        }
        Jet jet = end.frame.jet();
        float time = end.frame.time();
        int seed = end.frame.seed();
        // Capped at DISSOLVE so shedding ends with the dissolve.
        int tick = Math.min(Mth.floor(age), DISSOLVE.getI());
        if (tick > end.shed) {
            // Successive ranges [from, to) touch end to end, so each falling cube is shed exactly
            // once. With DISSOLVE 7, tick 4 already covers 4/7 = 0.57, past every break point.
            shed(level, st, end, end.shed < 0 ? -1f : end.shed / dissolve, tick / dissolve, paints);
            end.shed = tick;
        }
        float thrown = end.shed / dissolve;
        Ending e = end;
        Paints column = ownView ? paints.faint(OWN_VIEW_ALPHA) : paints;
        // Falling cubes vanish from the column once shed; the others fade out from their break point.
        WaterBlocks.Loosen loosen = (ring, i, s) -> {
            float at = breakAt(seed, ring, i);
            if (e.falls(seed, ring, i)) {
                return at < thrown ? 1f : 0f;
            }
            return Mth.clamp((u - at) / LOOSE_SPAN, 0f, 1f);
        };
        // left goes from 1 to 0 over the first 45 percent of the dissolve, fading rim tips and
        // foot.
        float left = Mth.clamp(1f - u / LOOSE_SPAN, 0f, 1f);
        // The flash runs until u reaches 0.6.
        float flash = u / FLASH;
        WaterFramePass.queue(ps, (pose, vc) -> {
            PoseStack.Pose g = ground(pose);
            jet.draw(g, vc, column, time, loosen);
            if (!ownView && left > 0f) {
                jet.rimTips(g, vc, paints, time, left);
            }
            if (left > 0f) {
                foot(g, vc, paints, jet.rBase(), time, seed, left);
            }
            if (flash < 1f) {
                flash(g, vc, column, jet, time, flash);
            }
        });
    }

    /** The frozen jet a collapse works from, and the share of its cubes that fall. */
    private static final class Ending implements Stamped {
        /**
         * Frozen live frame; every collapse frame draws and sheds from its jet, time and seed.
         */
        final Frame frame;
        /**
         * Falling fraction fixed in begin.
         */
        final float share;
        /** Last dissolve tick already shed; -1 before the first. */
        int shed = -1;

        Ending(Frame frame, float share) {
            this.frame = frame;
            this.share = share;
        }

        /** Whether a cube falls as a loose cube rather than dissolving in place. */
        boolean falls(int seed, int ring, int i) {
            // The same ring and index key used in breakAt, salted differently, so shed and the
            // Loosen lambda give each cube the same answer on every frame.
            return WaterMesh.noise01(seed, ring * 31 + i, 72) < share;
        }

        /**
         * Prunes by the frozen frame's game tick, so an Ending is dropped 100 ticks after its live
         * frame.
         */
        @Override
        public long tick() {
            return frame.tick;
        }
    }

    /**
     * Gives remember a game tick to prune LAST and HELD by.
     */
    private interface Stamped {
        long tick();
    }

    /** Point in the dissolve at which a cube breaks off. */
    private static float breakAt(int seed, int ring, int i) {
        // Depends only on seed, ring and index, so a cube's break point stays the same across
        // frames.
        return 0.55f * WaterMesh.noise01(seed, ring * 31 + i, 71);
    }

    /** Freezes the jet, throws the burst off its top and hooks the landing splash. */
    private static Ending begin(ClientLevel level, VfxRenderState st, Paints paints,
                                boolean ownView) {
        // Counts the frozen column's cubes to size the falling share.
        Frame held = stopped(level, st);
        Jet jet = held.jet;
        int[] count = {0};
        WaterBlocks.columnCubes(jet.column(held.time), jet.taper(held.time), jet::bend,
                c -> count[0]++);
        // 400 cubes give min(0.3, 64 / 400) = 0.16, capping the fallers at about 64; the max(1)
        // keeps an empty column from dividing by zero.
        float share = Math.min(FALL_SHARE.getF(), (float) FALL_MAX / Math.max(1, count[0]));
        // Called on the pool keyed by the frozen frame's seed.
        WaterCubeSpray.pool(level, owner(held.seed), paints.spray()).letLand(20);

        WaterCubePool pool = WaterCubeSpray.pool(level, owner(st.seed), paints.spray());
        burst(level, st, jet, pool, ownView);
        // With BURST 14, share 0.16 and 400 cubes, 14 + 64 = 78 cubes are expected to fall, so
        // onLanded gets round(31.2) = 31.
        int falling = BURST.getI() + Math.round(share * count[0]);
        pool.onLanded(Math.max(1, Math.round(falling * LANDED_SHARE)),
                at -> landed(level, st.worldPos, at.y, jet));
        return new Ending(held, share);
    }

    /** Drops the falling cubes whose break point lies in {@code [from, to)}. */
    private static void shed(ClientLevel level, VfxRenderState st, Ending end, float from, float to,
                             Paints p) {
        Jet jet = end.frame.jet;
        int seed = end.frame.seed;
        float time = end.frame.time;
        // Same offset as ground, so shed cubes start where they were drawn.
        Vec3 foot = st.worldPos.add(0, -0.049999997f, 0);
        WaterCubePool pool = WaterCubeSpray.pool(level, owner(st.seed), p.spray());
        RandomSource rnd = level.getRandom();
        float drift = DRIFT.getF() * FALL_DRIFT;
        // Walks the same cubes as the drawn column because it uses the same column, taper and
        // bend.
        WaterBlocks.columnCubes(jet.column(time), jet.taper(time), jet::bend, c -> {
            float at = breakAt(seed, c.ring(), c.index());
            if (at < from || at >= to || !end.falls(seed, c.ring(), c.index())) {
                return;
            }
            Vector3f mid = c.center();
            Vec3 pos = foot.add(mid.x, mid.y, mid.z);
            // Outward speed ranges from 0.6 to 1.4 times the scaled drift.
            float out = drift * (0.6f + 0.8f * rnd.nextFloat());
            pool.addFalling(level, pos,
                    new Vec3(Mth.cos(c.angle()) * out, 0f, Mth.sin(c.angle()) * out),
                    WaterBlocks.yawOutward(c.angle()), 0f,
                    FALL_SPIN * (2f * rnd.nextFloat() - 1f), c.hs() * 2f,
                    rnd.nextFloat() < 0.25f, groundUnder(level, pos),
                    SETTLE);
        });
    }

    private static double groundUnder(ClientLevel level, Vec3 at) {
        return Terrain.floorNear(level, at.x, at.z, at.y, 1, LOOK_DOWN, true);
    }

    private static void landed(ClientLevel level, Vec3 foot, double y, Jet jet) {
        // One splash sound per landing callback, at the landing height.
        level.playLocalSound(foot.x, y, foot.z, SoundEvents.PLAYER_SPLASH, SoundSource.PLAYERS,
                0.45f, 1.3f, false);
        RandomSource rnd = level.getRandom();
        float r = jet.rTop();
        for (int i = 0; i < LANDED_SPLASH; i++) {
            float a = rnd.nextFloat() * Mth.TWO_PI;
            // Particles scatter from 0.3 to 1.3 times the top radius around the vent.
            float d = r * (0.3f + rnd.nextFloat());
            level.addParticle(ParticleTypes.SPLASH, foot.x + Mth.cos(a) * d, y + 0.1,
                    foot.z + Mth.sin(a) * d, 0, 0.1, 0);
        }
    }

    private static int riderId(double packed) {
        return VfxEntity.idFromSecondary(packed);
    }

    private static boolean ownView(ClientLevel level, VfxRenderState st) {
        // Reads the rider from secondary.z, where collapse states carry it.
        Entity rider = level.getEntity(riderId(st.secondary.z));
        return rider != null && HydroHands.ownFirstPerson(rider);
    }

    /** The last live frame if it is recent, otherwise a jet rebuilt from the rider or the stored height. */
    private static Frame stopped(ClientLevel level, VfxRenderState st) {
        int rider = riderId(st.secondary.z);
        // Removing the frame consumes it whether or not it is reused.
        Frame last = LAST.remove(rider);
        long now = level.getGameTime();
        // Reused only if stamped at most 3 ticks ago and not ahead of the current tick.
        if (last != null && now >= last.tick && now - last.tick <= 3) {
            return last;
        }
        float age = st.ageInTicks;
        // secondary.x holds a stored height; with no rider, ty is that minus 0.06, and the + 0.06
        // below gives h = max(secondary.x, 1.3k).
        Top top = Top.of(level.getEntity(rider), st, age - Mth.floor(age),
                (float) st.secondary.x - 0.06f);
        float k = thickness(st);
        // A rebuilt frame has time 0 and keys its pool with the state's own seed.
        return new Frame(st.seed, 0f, new Jet(Math.max(top.ty() + 0.06f, 1.3f * k),
                top.lx(), top.lz(), k, CUBE.getF(), st.seed), now);
    }

    /** Cubes thrown off the top as the jet stops. */
    private static void burst(ClientLevel level, VfxRenderState st, Jet jet,
                              WaterCubePool pool, boolean ownView) {
        Vector3f off = new Vector3f();
        jet.bend(jet.h(), off);
        // Top height is lowered by 0.06, matching the foot offset used elsewhere.
        Vec3 top = st.worldPos.add(off.x, jet.h() - 0.06f, off.z);
        RandomSource rnd = level.getRandom();
        int n = BURST.getI();
        float r = jet.rTop();
        float size = jet.cube() * BURST_SIZE.getF();
        for (int i = 0; i < n; i++) {
            // Angles are spread evenly with up to 0.6 of a slot of jitter; max(1, n) guards BURST
            // 0, which throws nothing.
            float a = Mth.TWO_PI * (i + 0.6f * rnd.nextFloat()) / Math.max(1, n);
            float out = 0.08f + 0.08f * rnd.nextFloat();
            // In first person the burst starts outside the rim.
            float from = ownView ? r + 0.8f : r * (0.6f + 0.4f * rnd.nextFloat());
            // Each cube starts up to one cube below the top.
            Vec3 pos = top.add(Mth.cos(a) * from, -jet.cube() * rnd.nextFloat(),
                    Mth.sin(a) * from);
            pool.addFalling(level, pos,
                    new Vec3(Mth.cos(a) * out, 0f, Mth.sin(a) * out),
                    WaterBlocks.yawOutward(a), 360f * rnd.nextFloat(),
                    SPILL_SPIN * (2f * rnd.nextFloat() - 1f), size * (0.6f + 0.6f * rnd.nextFloat()),
                    rnd.nextFloat() < 0.45f, groundUnder(level, pos), SETTLE);
        }
    }

    /**
     * Pruning runs only when the map holds more than 32 entries, dropping entries older than 100
     * ticks or stamped ahead of the current tick.
     */
    private static <T extends Stamped> void remember(Map<Integer, T> map, int key, T frame, ClientLevel level) {
        if (map.size() > 32) {
            long now = level.getGameTime();
            map.values().removeIf(f -> now - f.tick() > 100 || now < f.tick());
        }
        map.put(key, frame);
    }

    /**
     * f runs from 0 to 1: the ring at the top grows from 1 to 2.6 times the top radius while its
     * opacity and cube size fall to nothing.
     */
    private static void flash(PoseStack.Pose pose, VertexConsumer vc, Paints p, Jet jet,
                              float time, float f) {
        Vector3f off = new Vector3f();
        jet.bend(jet.h(), off);
        PoseStack.Pose at = pose.copy();
        at.pose().translate(off.x, jet.h() - jet.cube() * 0.5f, off.z);
        float left = 1f - f;
        var water = p.water().alpha(p.water().opacity() * left);
        var foam = p.foam() == null ? null : p.foam().alpha(p.foam().opacity() * left);
        float cube = jet.cube() * (0.9f - 0.4f * f);
        WaterBlocks.ring(at, vc, water, foam, jet.rTop() * (1f + 1.6f * f), cube, cube * left,
                0.05f, 1f, time * 3f, jet.seed() + 9);
    }

    /** Game ticks since the last call for this id: 1 on the first call, at most 4. */
    private static int newTicks(ClientLevel level, int id) {
        // THROWN is pruned like the other maps once it holds more than 32 entries.
        long now = level.getGameTime();
        if (THROWN.size() > 32) {
            THROWN.values().removeIf(t -> now - t > 100 || now < t);
        }
        Long last = THROWN.put(id, now);
        // A second call in the same game tick returns 0, which callers treat as nothing to throw;
        // long gaps count as 4.
        return last == null ? 1 : (int) Mth.clamp(now - last, 0, 4);
    }
}
