/*
 * Draws a surf wave of water cubes under each surfing player every frame, through the draw
 * callback registered with WaterFramePass. draw keeps one Ride per entity id in RIDES, measures
 * the rider's horizontal speed and the gap to the ground, and builds a SurfBlockWave.Shape from
 * the tunable Lab values. It passes that shape to step, which advances the per-tick scroll, lip
 * beat, spray and wake cubes. The wave is drawn in a pose moved to the feet and turned to the view
 * yaw, and the loose cubes are drawn after that pose is popped. When surfing stops, the ride is
 * only aged until its cubes are gone, and then it is removed.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.client.HydroSurfMotion;
import com.fensaro.awakened.content.hydro.HydroVisual;
import com.fensaro.awakened.core.Lab;
import com.fensaro.awakened.core.Terrain;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;

/** Surf drawn as a stepped sheet of water cubes under a surfing player, with lips that break off into
 *  spray cubes and a wake of cubes shed behind the crest. Ticked state (scroll, beat, cubes) is
 *  stepped once per player tick and interpolated per frame. */
public final class HydroSurfRenderer {
    /**
     * Only static state and methods, so the class is never instantiated.
     */
    private HydroSurfRenderer() {}

    /** The horizontal speed (blocks per tick) at which the surf counts as full rush. */
    private static final Lab.Value TOP_SPEED = Lab.CLIENT.def("hydro.surf.top_speed", 1.05, 0.1, 2.5, 0.01);
    /** Highest the wave base may sit above the ground; past this the rider counts as floating. */
    private static final float MAX_BASE = 1.6F;

    // @formatter:off
    private static final Lab.Value CUBE         = Lab.CLIENT.def("hydro.surf.cube",          0.5,   0.2, 1.0, 0.05);  // cube size
    private static final Lab.Value CREST_ABOVE  = Lab.CLIENT.def("hydro.surf.crest_above",   0.5,  -1.0, 2.0, 0.05);  // crest height above the base
    private static final Lab.Value CREST_BEHIND = Lab.CLIENT.def("hydro.surf.crest_behind",  1.5, -2.0, 3.0, 0.05);   // crest distance behind the feet
    private static final Lab.Value WIDTH        = Lab.CLIENT.def("hydro.surf.width",         1.3,   0.3, 5.0, 0.05);  // width at rest
    private static final Lab.Value WIDTH_SPEED  = Lab.CLIENT.def("hydro.surf.width_speed",   0.5,   0.0, 4.0, 0.05);  // extra width at top speed
    private static final Lab.Value LENGTH       = Lab.CLIENT.def("hydro.surf.length",        0.9,   0.3, 6.0, 0.05);  // length at rest
    private static final Lab.Value LENGTH_SPEED = Lab.CLIENT.def("hydro.surf.length_speed",  0.8,   0.0, 6.0, 0.05);  // extra length at top speed
    private static final Lab.Value FRONT        = Lab.CLIENT.def("hydro.surf.front",         0.9,   0.2, 3.0, 0.05);  // front reach ahead of the feet
    private static final Lab.Value CHURN        = Lab.CLIENT.def("hydro.surf.churn",         0.3,   0.0, 1.5, 0.02);  // flow scroll that scales with ride speed
    private static final Lab.Value CHURN_BASE   = Lab.CLIENT.def("hydro.surf.churn_base",    0.04,  0.0, 0.5, 0.01);  // flow scroll even when standing
    private static final Lab.Value BOIL         = Lab.CLIENT.def("hydro.surf.boil",          0.6,   0.0, 2.0, 0.05);  // crest chop height
    private static final Lab.Value BOIL_RATE    = Lab.CLIENT.def("hydro.surf.boil_rate",     0.3,   0.0, 1.5, 0.02);  // crest chop rate
    private static final Lab.Value SNAP         = Lab.CLIENT.def("hydro.surf.snap",          3.0,   1.0, 10.0, 0.25); // column quantisation
    private static final Lab.Value BREAK_RATE   = Lab.CLIENT.def("hydro.surf.break_rate",    0.5,   0.0, 4.0, 0.05);  // lip break rate (per second)
    private static final Lab.Value BREAK_RATE_SPEED = Lab.CLIENT.def("hydro.surf.break_rate_speed", 1.0, 0.0, 4.0, 0.05); // extra lip break rate at top speed
    private static final Lab.Value LIP          = Lab.CLIENT.def("hydro.surf.lip",          -0.5,  -1.0, 2.0, 0.05);  // lip depth
    private static final Lab.Value BANK         = Lab.CLIENT.def("hydro.surf.bank",          0.45,  0.0, 1.5, 0.05);  // how far the carve banks the wave
    private static final Lab.Value FOAM         = Lab.CLIENT.def("hydro.surf.foam",          0.6,   0.0, 1.5, 0.05);  // whitewater opacity relative to the water
    /**
     * shed scales this by 0.25 + 0.75 × rush, so a standing rider still sheds a quarter of it: at
     * 2.0 and rush 0 that is 0.5 cubes per tick, one cube every two ticks.
     */
    private static final Lab.Value WAKE_RATE        = Lab.CLIENT.def("hydro.surf.wake_rate",      2.0,   0.0, 8.0, 0.1);   // wake cubes shed per tick at top speed
    private static final Lab.Value WAKE_LIFE        = Lab.CLIENT.def("hydro.surf.wake_life",     22.0,   4.0, 80.0, 1.0); // wake cube lifetime (ticks)
    private static final Lab.Value WAKE_SPREAD      = Lab.CLIENT.def("hydro.surf.wake_spread",   0.05, 0.0, 0.3, 0.01);  // sideways drift of a shed cube
    // @formatter:on

    /** How far below the feet to search for the ground under the wave. */
    private static final int LOOK_DOWN = 16;

    /** How far below the base the pour curtain drops when there is no ground. */
    private static final float POUR_NO_GROUND = 5.0F;
    /** Falling part of the pour curtain. */
    private static final float CURTAIN_FALL = 0.35F;
    /** Wake cubes are only shed while the ground is at most this far below the feet. */
    private static final float WAKE_MAX_GAP = 2.5F;
    /** Lifetime (ticks) of a spray cube thrown off a breaking lip. */
    private static final int SPRAY_LIFE = 16;
    /** Spin of a spray cube thrown off a breaking lip. */
    private static final float SPRAY_SPIN = 14.0F;
    /** Spray opacity relative to the foam. */
    private static final float SPRAY_WHITE = 0.5F;

    /** Rides not drawn for this many ticks are dropped. */
    private static final int FORGET_TICKS = 100;

    /** One rider's persistent wave state (key: the player's entity id). */
    private static final class Ride {
        /** Last player tick stepped. */
        int tick = Integer.MIN_VALUE;
        /** Flow scroll, and its value one tick earlier for interpolation. */
        float scroll;
        /**
         * step copies scroll into scrollO before each advance, so draw can lerp between the two
         * with the partial tick.
         */
        float scrollO;
        /** Lip-break clock, and its value one tick earlier for interpolation. */
        float beat;
        float beatO;
        /** Wake cubes owed but not yet shed. */
        float wakeDebt;
        /** Wake cubes shed so far; seeds each cube's noise. */
        int shed;
        /** Game time this ride was last drawn. */
        long seen;
        /** This rider's live spray and wake cubes. */
        final WaterCubePool cubes = new WaterCubePool();
    }

    /**
     * Entries are created in draw on the first surfing frame. They are removed when their cubes
     * run out after the ride ends, or by forgetStale.
     */
    private static final Map<Integer, Ride> RIDES = new HashMap<>();

    /**
     * Hooks draw into WaterFramePass on the given game bus, so draw must match that pass's
     * callback shape.
     */
    public static void register(IEventBus gameBus) {
        WaterFramePass.register(gameBus, HydroSurfRenderer::draw);
    }

    /** Wave inputs for one tick. */
    private record Tick(SurfBlockWave.Shape shape, float rush, double wakeGround, double ground) {}

    /** Steps the ride once per player tick (at most four ticks of catch-up): scroll, lip breaks, wake
     *  sheds and cube ticks. A null tick only ages the cubes. */
    private static void step(Ride ride, Player p, ClientLevel level, Tick t) {
        // draw runs every frame, but the ride advances only when the player's tickCount has
        // changed, so several frames within one tick step it once.
        if (ride.tick == p.tickCount) return;
        // A fresh ride steps once. Otherwise missed ticks are replayed, up to four: last tick 10
        // and now 17 gives 4. A tickCount that went backwards clamps up to 1.
        int n = ride.tick == Integer.MIN_VALUE ? 1 : Mth.clamp(p.tickCount - ride.tick, 1, 4);
        ride.tick = p.tickCount;
        for (int i = 0; i < n; i++) {
            // Saved in each sub-step, so after the loop the "O" values trail by exactly one tick.
            ride.scrollO = ride.scroll;
            ride.beatO = ride.beat;
            if (t != null) {
                float rush = t.rush();
                // With the defaults at rush 1 the scroll grows by 0.04 + 0.3 × 1 × 1.05 = 0.355
                // per tick; standing, it grows by 0.04.
                ride.scroll += CHURN_BASE.getF() + CHURN.getF() * rush * TOP_SPEED.getF();
                float prevBeat = ride.beat;
                // The break rate is per second, so it is divided by 20 ticks. With the defaults
                // that is 0.5 / 20 = 0.025 per tick standing and 1.5 / 20 = 0.075 at top speed.
                // breakLips then checks the interval prevBeat..beat.
                ride.beat += (BREAK_RATE.getF() + BREAK_RATE_SPEED.getF() * rush) / 20f;
                breakLips(ride, p, level, t, prevBeat, ride.beat);
                shed(ride, p, level, t);
            }
            // Cubes age even on a null tick, so an ended ride's cubes still fall and expire.
            ride.cubes.tick();
        }
    }

    /** Throws a spray cube off every lip whose break falls between the previous and current beat. */
    private static void breakLips(Ride ride, Player p, ClientLevel level, Tick t, float prev, float cur) {
        // The same shape, built once per frame, serves every catch-up sub-step.
        SurfBlockWave.Shape shape = t.shape();
        // Uses the current position and body yaw, not the interpolated feet that draw uses.
        Frame fr = new Frame(p);
        for (int k = 0; k < shape.cols(); k++) {
            // Only columns that have a lip, and whose break WaterBlocks.lipBroke places inside
            // this beat interval, throw a cube.
            if (!SurfBlockWave.hasLip(shape, k)
                    || !WaterBlocks.lipBroke(prev, cur, shape.seed(), k)) continue;
            float[] pv = SurfBlockWave.lipPivot(shape, k);
            float s = SurfBlockWave.lipSize(shape, 1f);
            // Spawns a little above and ahead of the lip pivot, offset by fractions of the lip
            // size.
            Vec3 at = fr.world(pv[0], pv[1] + s * 0.4f, pv[2] + s * 0.3f);
            // Seeding with the floor of the beat gives the same column a new jitter on each beat
            // cycle.
            float jit = WaterMesh.noise01(shape.seed(), k, Mth.floor(cur)) - 0.5f;  // [-0.5, 0.5]
            // Keeps 90% of the rider's horizontal motion and drops the vertical part. It adds a
            // local push that grows with rush: at rush 1, up 0.22 and forward 0.16.
            Vec3 vel = motion(p).multiply(0.9, 0, 0.9)
                    .add(fr.dir(jit * 0.12f, 0.12f + 0.1f * t.rush(), 0.1f + 0.06f * t.rush()));
            // The boolean alternates with column parity. The ground passed is t.ground(), which is
            // NaN when no floor was found.
            ride.cubes.add(level, at, vel, p.getYRot(), 100f, SPRAY_SPIN, s * 0.8f, SPRAY_LIFE,
                    (k & 1) == 0, t.ground());
        }
    }

    /** Sheds wake cubes on and behind the crest, more at speed. With no ground close enough nothing is
     *  shed and the owed count is cleared. */
    private static void shed(Ride ride, Player p, ClientLevel level, Tick t) {
        // NaN means no ground within WAKE_MAX_GAP. Clearing the debt keeps a burst of owed cubes
        // from appearing when the ground comes back.
        if (Double.isNaN(t.wakeGround())) { ride.wakeDebt = 0f; return; }
        SurfBlockWave.Shape shape = t.shape();
        // Fractional cubes carry over in wakeDebt between ticks.
        ride.wakeDebt += WAKE_RATE.getF() * (0.25f + 0.75f * t.rush());
        Frame fr = new Frame(p);
        final int life = WAKE_LIFE.getI();
        // Sheds whole cubes only and leaves the remainder owed: at rate 2.0 and rush 1, exactly
        // two cubes per tick.
        while (ride.wakeDebt >= 1f) {
            ride.wakeDebt -= 1f;
            // The pre-incremented counter gives each cube its own noise index. The channels 3, 5
            // and 9 then act as independent draws.
            int i = ++ride.shed;
            float u = WaterMesh.noise01(shape.seed(), i, 3);
            float w = WaterMesh.noise01(shape.seed(), i, 5);
            // u in [0, 1] places the cube from crestZ − 0.45 − 0.2 × back to crestZ − 0.45 − 0.8 ×
            // back.
            float z = shape.crestZ() - 0.45f - shape.back() * (0.2f + 0.6f * u);  // on/behind the crest
            // Maps w from [0, 1] to a side offset in [−halfWidth, halfWidth].
            float hx = (w * 2f - 1f) * shape.halfWidth();
            float hy = shape.heightAt(hx, z);
            // Size ranges from 0.55 to 0.9 of the shape's cube size.
            float sz = shape.cube() * (0.55f + 0.35f * WaterMesh.noise01(shape.seed(), i, 9));
            // Seated in the water surface, never below half a cube above the base.
            Vec3 at = fr.world(hx, -shape.base() + Math.max(sz * 0.5f, hy - sz * 0.5f), z);
            // Keeps 20% of the horizontal motion, drifts outward by the sign of the side offset,
            // and lifts slightly.
            Vec3 vel = motion(p).multiply(0.2, 0, 0.2)
                    .add(fr.dir(Math.signum(hx) * WAKE_SPREAD.getF(), 0.06f, 0f));
            // Wake cubes don't spin, every third one takes the flag, and they land on the wake
            // ground height.
            ride.cubes.add(level, at, vel, p.getYRot(), 0f, 0f, sz, life,
                    i % 3 == 0, t.wakeGround());
        }
    }

    private static void draw(ClientLevel level, Player p, float pt, PoseStack pose, MultiBufferSource bufs, Vec3 cam) {
        HydroVisual hv = HydroVisual.of(p);
        boolean surfing = hv.surfing();
        // A ride is created only when surfing begins, so players who never surf cost nothing.
        Ride ride = RIDES.get(p.getId());
        if (ride == null) {
            if (!surfing) return;           // never surfed: no ride to keep
            ride = new Ride();
            RIDES.put(p.getId(), ride);
        }
        // Stamped before forgetStale, so the rider being drawn is never dropped by that call.
        ride.seen = level.getGameTime();
        forgetStale(level);

        WaterWave.Look look = HydroLook.body(hv.wet());
        Vec3 feet = p.getPosition(pt);
        int light = WaterBlocks.lightAbove(level, feet.x, feet.y, feet.z);
        WaterMesh.Paint wet = WaterMesh.Paint.of(look.rgb(), Math.min(1f, look.alpha()), light);
        // Foam takes a share of the water opacity and spray half of that again: water 0.8 gives
        // foam 0.48 and spray 0.24.
        WaterMesh.Paint foamPaint = wet.foam(wet.opacity() * FOAM.getF());
        WaterMesh.Paint cubePaint = wet.foam(wet.opacity() * FOAM.getF() * SPRAY_WHITE);

        if (!surfing) {
            // Ride over: the remaining cubes fall and fade, then the ride is dropped.
            step(ride, p, level, null);
            ride.cubes.draw(pose, bufs, cam, pt, wet, cubePaint);
            // Once empty, the ride is dropped, and a later surf starts from a fresh Ride.
            if (ride.cubes.isEmpty()) RIDES.remove(p.getId());
            return;
        }

        // Displacement over the last tick, in blocks per tick, the same unit as TOP_SPEED.
        double dx = p.getX() - p.xo, dz = p.getZ() - p.zo;
        float speed = (float) Math.sqrt(dx * dx + dz * dz);
        // For example, a speed of 0.525 against 1.05 gives a rush of 0.5.
        float rush = Mth.clamp(speed / TOP_SPEED.getF(), 0f, 1f);  // 0 = standing, 1 = top speed
        double floor = Terrain.floorNear(level, feet.x, feet.z, feet.y, 1, LOOK_DOWN, true);
        boolean grounded = !Double.isNaN(floor);
        float groundGap = grounded ? (float) (feet.y - floor) : Float.NaN;
        // A gap of 0.8 gives a base of 0.8, a gap of 3 is capped at 1.6, a gap of 0.01 is lifted
        // to 0.05, and no ground gives 1.0.
        float base = grounded ? Mth.clamp(groundGap, 0.05f, MAX_BASE) : 1.0f;
        // The curtain pours down to the ground, or a fixed drop below the base when there is none.
        float pourTo = grounded ? groundGap : base + POUR_NO_GROUND;
        // A curtain is drawn only when the drop clears the base by more than 0.1. A gap of 3 pours
        // (3 > 1.7) but 0.8 doesn't, and no ground always pours (6 > 1.1).
        boolean pour = pourTo > base + 0.1f;
        boolean floating = !grounded || groundGap > MAX_BASE;

        // Scroll and beat are interpolated so the wave moves smoothly between ticks. The seed id ×
        // 7 + 3 is fixed per player, so the noise stays stable from frame to frame. Length and
        // width are each given as the current value and the top-speed value.
        SurfBlockWave.Shape shape = new SurfBlockWave.Shape(
                CUBE.getF(), base + CREST_ABOVE.getF() + HydroSurfMotion.bob(p, pt),
                base + HydroSurfMotion.bob(p, pt), base,
                -CREST_BEHIND.getF(), FRONT.getF(),
                LENGTH.getF() + LENGTH_SPEED.getF() * rush, LENGTH.getF() + LENGTH_SPEED.getF(),
                WIDTH.getF() + WIDTH_SPEED.getF() * rush, WIDTH.getF() + WIDTH_SPEED.getF(),
                Mth.lerp(pt, ride.scrollO, ride.scroll), BANK.getF() * HydroSurfMotion.carve(p, pt),
                BOIL.getF(), BOIL_RATE.getF(), SNAP.getF(), LIP.getF(),
                Mth.lerp(pt, ride.beatO, ride.beat), p.tickCount + pt, p.getId() * 7 + 3);
        // The wake ground is NaN beyond a 2.5-block gap, which stops shedding while the general
        // ground stays known.
        step(ride, p, level, new Tick(shape, rush, grounded && groundGap <= WAKE_MAX_GAP ? floor : Double.NaN,
                grounded ? floor : Double.NaN));

        // The wave is drawn in the rider's frame: at the feet, turned to the view yaw.
        pose.pushPose();
        // Moves the pose to the interpolated feet, relative to the camera.
        pose.translate(feet.x - cam.x, feet.y - cam.y, feet.z - cam.z);
        pose.mulPose(Axis.YP.rotationDegrees(-p.getViewYRot(pt)));
        // The cube pile is rebuilt from the shape every frame.
        WaterCubeGrid pile = SurfBlockWave.build(shape);
        WaterMesh.submit(pose, bufs, (ps, vc) -> {
            pile.drawWater(ps, vc, wet, look.deepRgb(), look.crestRgb(), shape.height(), floating);
            WaterFramePass.foam(ps, vc, (p2, v2) -> SurfBlockWave.drawFoam(p2, v2, shape, pile, foamPaint));
            if (pour) {
                // How far the curtain pokes out grows with rush, from 0.3 standing to 0.9 at top
                // speed.
                float poke = 0.3f + 0.6f * rush;
                // The curtain spans from the base down to pourTo, both given as negative heights
                // below the feet.
                SurfBlockWave.drawCurtain(ps, vc, shape, wet, -base, -pourTo, CURTAIN_FALL, poke, grounded);
            }
        });
        // Lips go straight into the WATER_TRANSLUCENT buffer, outside WaterMesh.submit but still
        // inside the rider's pose.
        SurfBlockWave.drawLips(pose, bufs.getBuffer(ModRenderTypes.WATER_TRANSLUCENT), shape, wet);
        pose.popPose();

        // Drawn after popPose, with the camera position, not in the rider's turned frame.
        ride.cubes.draw(pose, bufs, cam, pt, wet, cubePaint);
    }

    /** The rider's world frame from the body yaw. */
    private record Frame(Vec3 feet, float sin, float cos) {
        Frame(Player p) {
            this(p.position(),
                    Mth.sin(p.getYRot() * Mth.DEG_TO_RAD), Mth.cos(p.getYRot() * Mth.DEG_TO_RAD));
        }

        /** Local (side, up, fwd) turned into world axes. */
        Vec3 dir(float side, float up, float fwd) {
            // Turns by the body yaw. At yaw 0 the axes pass through unchanged; at yaw 90, forward
            // 1 becomes (−1, 0, 0).
            return new Vec3(side * cos - fwd * sin, up, side * sin + fwd * cos);
        }

        Vec3 world(float side, float up, float fwd) {
            return feet.add(dir(side, up, fwd));
        }
    }

    /** The player's movement over the last tick. */
    private static Vec3 motion(Player p) {
        // Per-tick displacement from the previous-tick position, in blocks per tick.
        return new Vec3(p.getX() - p.xo, p.getY() - p.yo, p.getZ() - p.zo);
    }

    /** Drops rides that have not been drawn recently; only runs once more than one ride exists. */
    private static void forgetStale(ClientLevel level) {
        // With a single ride nothing is pruned, so a lone stale ride stays until its own draw
        // removes it.
        if (RIDES.size() <= 1) return;
        long now = level.getGameTime();
        // Compares game-time differences, so a ride not drawn for more than 100 ticks is dropped.
        RIDES.values().removeIf(r -> now - r.seen > FORGET_TICKS);
    }
}
