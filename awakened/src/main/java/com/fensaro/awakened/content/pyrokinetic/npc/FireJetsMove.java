package com.fensaro.awakened.content.pyrokinetic.npc;

import com.fensaro.awakened.content.pyrokinetic.FireJetsEngine;
import com.fensaro.awakened.content.pyrokinetic.PyroHeatState;
import com.fensaro.awakened.core.npc.NpcCaster;
import com.fensaro.awakened.core.npc.NpcContext;
import com.fensaro.awakened.core.npc.NpcMove;
import com.fensaro.awakened.core.npc.NpcNav;
import com.fensaro.awakened.core.npc.NpcTravel;
import com.fensaro.awakened.core.npc.PoweredNpc;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Fire Jets as a goal: one {@link #score scored} tactic (tap hops for the tight work, flight trips for the big ones) plus the shared ability as its execution path. */
final class FireJetsMove extends NpcMove implements NpcTravel {
    /**
     * Jet tick after which stall checks begin.
     */
    private static final int RETAP_TICKS = 10;

    // === Tap timing =========================================================

    /** How long a tap keeps the move open before landing can end it. */
    private static final int TAP_CLIP_TICKS = 14;
    /**
     * Extra ticks an engaged flight stays open after the cut.
     */
    private static final int LAND_CLIP_TICKS = 9;
    /** Jet ticks a tap thrusts before letting go. */
    private static final int TAP_THRUST_TICKS = 4;

    // === Flight limits ======================================================

    private static final int SOFT_FLIGHT_TICKS = 70;
    /** Flight is cut at this tick regardless of the ground below. */
    private static final int HARD_FLIGHT_TICKS = 120;
    /** After letting go, the move ends this many ticks later even if still airborne. */
    private static final int MAX_FALL_TICKS = 40;
    /** Cruise height above the higher of start and destination... */
    private static final double CLEARANCE = 2.5;
    /** ...and the extra height tried when that cruise line is blocked. */
    private static final double CLEARANCE_RETRY = 3.0;
    /** Flights are only planned within this horizontal range. */
    private static final double MIN_TRIP = 4.0;
    private static final double MAX_TRIP = 32.0;
    /** Horizontal speed times this gives the arrival radius. */
    private static final double GLIDE_TICKS = 3.0;
    /** Bounds on that arrival radius. */
    private static final double CUT_MIN = 1.5;
    private static final double CUT_MAX = 6.0;
    /** Share of horizontal velocity kept when a flight lets go. */
    private static final double FLARE = 0.45;
    /** Upward velocity is capped to this when a flight lets go. */
    private static final double FLARE_MAX_RISE = 0.2;
    /** Jet travel below this counts as stalled; STALL_TICKS of it in a row end the flight. */
    private static final double STALL_TRAVEL = 0.08;
    /**
     * Ticks in a row under STALL_TRAVEL that end a flight.
     */
    private static final int STALL_TICKS = 8;
    /** Assumed blocks per tick when estimating a flight's length. */
    private static final double TRIP_SPEED = 1.0;
    /**
     * Spare ticks added to every flight estimate.
     */
    private static final int TRIP_SPARE_TICKS = 10;
    /** Stamina kept in hand around a flight; also the start cost. */
    private static final float RESERVE = 10.0F;

    // === Scores =============================================================
    // Engage flights are rate-limited by ENGAGE_FLIGHT_REST.

    private static final int ENGAGE_FLIGHT_REST = 80;
    /** Drop checked below a flight before it may let go. */
    private static final int SAFE_DROP = 24;
    /**
     * Scores follow the tactic priority in score(), escape tactics highest.
     */
    private static final float HUGGED_SCORE = 2.2F;
    private static final float ESCAPE_SCORE = 2.0F;
    private static final float LEDGE_SCORE = 1.8F;
    private static final float GAP_SCORE = 1.5F;
    private static final float POP_UP_SCORE = 1.3F;
    private static final float CHASE_SCORE = 1.2F;
    /** Score multiplier for ledge and gap flights when the target is already in sight. */
    private static final float IN_SIGHT = 0.6F;
    /** No engage flights at or above this strain. */
    private static final float HOT_STRAIN = 0.9F;

    // === Thresholds =========================================================

    private static final float ESCAPE_HEALTH = 0.35F;
    private static final double ESCAPE_RANGE = 8.0;
    private static final double CLOSE = 3.0;
    private static final float CLOSE_HEALTH = 0.5F;
    /** Target height above the NPC that counts as a ledge. */
    private static final double LEDGE_RISE = 3.0;
    private static final double GAP_FLAT = 10.0;
    private static final double GAP_MAX = 20.0;
    private static final double CHASE_FLAT = 24.0;
    private static final int REACH_RECHECK = 40;
    private static final float REACH_SEARCH = 0.5F;
    private static final double DETOUR = 2.0;
    private static final int DETOUR_SLACK = 8;

    // === Candidate sampling =================================================

    private static final double[] APPROACH = { 9.0, 7.0, 11.0, 5.0 };
    private static final double FARTHEST_APPROACH = Arrays.stream(APPROACH).max().getAsDouble();
    private static final double[] APPROACH_SIDE = { 0.0, 1.5, -1.5 };
    private static final double[] ESCAPE_TURNS = { 0.0, 40.0, -40.0, 80.0, -80.0 };
    private static final double ESCAPE_REACH = 5.0;

    // === Tap geometry =======================================================
    // Hop distance band and the upward component of its launch direction.
    private static final double HOP_MIN = 2.0;
    private static final double HOP_MAX = 9.0;
    private static final double HOP_LIFT = 0.45;
    /**
     * Blocks sampled ahead by safeRunOut.
     */
    private static final int TAP_REACH = 12;
    /**
     * Clear length needed above the eyes for a pop-up tap.
     */
    private static final double POP_UP_ROOM = 5.0;

    /**
     * Turn rate passed to aimAt while flying.
     */
    private static final float FLY_TURN = 20.0F;
    private static final double EYE = 1.5;

    private enum Kind {
        /** Fixed direction for a few ticks, then the body just falls. */
        TAP,
        /** Re-aimed every tick toward the cruise point above the destination. */
        FLIGHT
    }

    /**
     * from is kept so a flight past the soft limit can head back to it. Taps leave cruiseY at 0
     * because it is never read for them.
     */
    private record Trip(Kind kind, Vec3 dir, Vec3 dest, double cruiseY, NpcTravel.Purpose purpose, Vec3 from) {}

    private record Steer(Vec3 direction, double strafe, double lift) implements FireJetsEngine.Steering {}

    @Nullable
    private Trip planned;
    /**
     * Starts too low to match any tick, so canStart is false before the first plan.
     */
    private int plannedTick = Integer.MIN_VALUE;
    @Nullable
    private Trip trip;
    @Nullable
    private FireJetsEngine.Jet jet;
    private int age;
    /**
     * Holds -1 until the first let-go of a trip.
     */
    private int cutAge = -1;
    private boolean engaged;
    private int stalled;
    private boolean turnedBack;
    private int nextEngageFlight;
    /**
     * Starts one full interval back, so the first reachable() call computes a path.
     */
    private int reachCheckedAt = -REACH_RECHECK;
    private boolean reachable = true;

    FireJetsMove() {
        super("fire_jets", 5, 0.0, MAX_TRIP, 10);
    }

    @Override
    public float staminaCost() {
        // The start cost equals RESERVE, the same figure flight() adds to its stamina estimate.
        return RESERVE;
    }

    @Override
    public String balanceKey() {
        return FireJetsEngine.BALANCE_KEY;
    }

    @Override
    public boolean needsLineOfSight() {
        return false;
    }

    /** Range is judged when the trip is planned. */
    @Override
    public boolean inRange(NpcContext ctx) {
        return true;
    }

    /** Only starts on the tick the trip was planned. */
    @Override
    public boolean canStart(NpcContext ctx) {
        return planned != null && plannedTick == ctx.npc().tickCount;
    }

    @Override
    public boolean committed() {
        return true;
    }

    @Override
    public double footworkWhileRunning() {
        return 0.0;
    }

    /**
     * Tactics in priority order: the first one that finds a trip sets the score, and that trip is what {@link #start} flies.
     */
    @Override
    public float score(NpcContext ctx) {
        // The plan is cleared on every scoring pass, so a trip never outlives the tick it was
        // planned on.
        planned = null;
        PoweredNpc npc = ctx.npc();
        LivingEntity target = ctx.target();
        if (target == null || !canFly(npc)) {
            return 0;
        }
        float health = ctx.healthFraction();

        // Getting away from a target that is too close beats everything.
        if (ctx.hugging() || ctx.distance() < CLOSE && health < CLOSE_HEALTH) {
            Vec3 dir = escapeDir(npc, target);
            if (dir != null) {
                return plan(npc, tap(npc, dir, NpcTravel.Purpose.FLEE), HUGGED_SCORE);
            }
        }
        if (health < ESCAPE_HEALTH && ctx.distance() < ESCAPE_RANGE) {
            Vec3 away = NpcNav.fleePoint(npc, target);
            Trip out = away == null ? null : flight(npc, away, NpcTravel.Purpose.FLEE);
            if (out != null) {
                return plan(npc, out, ESCAPE_SCORE);
            }
        }

        // Engage flights wait ENGAGE_FLIGHT_REST after the last one and stay off while strain is high.
        if (npc.tickCount < nextEngageFlight || ctx.strain() >= HOT_STRAIN) {
            return 0;
        }
        double rise = target.getY() - npc.getY();
        double flat = NpcNav.flat(npc.position(), target.position());
        // Beyond any trip's range plus the farthest approach spot.
        if (flat > MAX_TRIP + FARTHEST_APPROACH) {
            return 0;
        }
        // Ledges and mid-range gaps earn a flight only when walking there doesn't work.
        boolean ledge = rise > LEDGE_RISE;
        if (ledge || flat > GAP_FLAT && flat <= GAP_MAX) {
            Vec3 spot = approachSpot(npc, target, ledge);
            Trip over = spot == null ? null : flight(npc, spot, NpcTravel.Purpose.ENGAGE);
            // reachable() runs only once a flight exists, because a pathfinding check costs more
            // than the geometry checks.
            if (over != null && !reachable(npc, target)) {
                // Ledge in sight scores 1.8 × 0.6 = 1.08. Gap in sight scores 1.5 × 0.6 = 0.9.
                return plan(npc, over, (ledge ? LEDGE_SCORE : GAP_SCORE) * (ctx.lineOfSight() ? IN_SIGHT : 1.0F));
            }
            // No spot to fly to on a ledge out of sight: pop straight up toward the target.
            Vec3 up = over == null && ledge && !ctx.lineOfSight() ? popUpDir(npc, target) : null;
            if (up != null && !reachable(npc, target)) {
                return plan(npc, tap(npc, up, NpcTravel.Purpose.ENGAGE), POP_UP_SCORE);
            }
        }
        // Chasing a fleeing target that is far away.
        if (flat > CHASE_FLAT && ctx.fleeing()) {
            Vec3 spot = approachSpot(npc, target, false);
            Trip chase = spot == null ? null : flight(npc, spot, NpcTravel.Purpose.ENGAGE);
            if (chase != null) {
                return plan(npc, chase, CHASE_SCORE);
            }
        }
        return 0;
    }

    /**
     * Travel requests: repositions and dodges try a hop first; anything but a dodge may fall back to a flight.
     */
    @Override
    public boolean plan(NpcContext ctx, Vec3 destination, NpcTravel.Purpose purpose) {
        PoweredNpc npc = ctx.npc();
        if (!canFly(npc)) {
            return false;
        }
        // Only repositions and dodges try a hop, and a dodge never falls back to a flight.
        Trip t = purpose == NpcTravel.Purpose.REPOSITION || purpose == NpcTravel.Purpose.DODGE ? hop(npc, destination, purpose) : null;
        if (t == null && purpose != NpcTravel.Purpose.DODGE) {
            t = flight(npc, destination, purpose);
        }
        if (t == null) {
            return false;
        }
        // Travel requests record the trip for start(); the score is not used.
        plan(npc, t, 0);
        return true;
    }

    @Nullable
    private static Trip hop(PoweredNpc npc, Vec3 dest, NpcTravel.Purpose purpose) {
        Vec3 flat = new Vec3(dest.x - npc.getX(), 0, dest.z - npc.getZ());
        double len = flat.length();
        // The hop pays the same 0.02 start heat as a flight and must stay under the cap.
        if (len < HOP_MIN || len > HOP_MAX || PyroHeatState.heat(npc.caster()) + 0.02F > PyroHeatState.cap(npc.mastery())) {
            return null;
        }
        Vec3 d = flat.scale(1 / len);
        // The whole line must be clear, not just the edge.
        Level level = npc.level();
        Vec3 low = npc.position().add(0, 0.5, 0);
        Vec3 high = npc.position().add(0, 1.7, 0);
        // The hop's horizontal length plus one block of rise.
        Vec3 reach = d.scale(len).add(0, 1, 0);
        if (!NpcNav.clearLine(level, npc, low, low.add(reach))
                || !NpcNav.clearLine(level, npc, high, high.add(reach))
                || !NpcNav.safeBelow(level, low.add(reach), 6)
                || NpcNav.crossesFluid(level, low, low.add(reach))
                || !safeRunOut(npc, d)) {
            return null;
        }
        // (1, 0.45) normalized is about 24° above horizontal.
        return tap(npc, new Vec3(d.x, HOP_LIFT, d.z).normalize(), purpose);
    }

    @Override
    public void start(NpcContext ctx) {
        PoweredNpc npc = ctx.npc();
        // A stale or missing plan falls back to a fresh trip, so start always has one.
        Trip t = planned != null && plannedTick == npc.tickCount ? planned : fallbackTrip(ctx);
        planned = null;
        trip = t;
        age = 0;
        cutAge = -1;
        engaged = false;
        stalled = 0;
        turnedBack = false;
        // Taps fire along their fixed direction. Flights start already aimed at the cruise point.
        jet = FireJetsEngine.burst(ctx.caster(), t.kind() == Kind.TAP ? t.dir() : steer(npc, t));
        npc.showClip(PyroNpcKit.FIRE_JETS_TAP);
        npc.getNavigation().stop();
        if (t.kind() == Kind.FLIGHT && t.purpose() == NpcTravel.Purpose.ENGAGE) {
            // Only engage flights set the rest, so 80 ticks must pass before the next engage
            // flight is scored.
            nextEngageFlight = npc.tickCount + ENGAGE_FLIGHT_REST;
        }
    }

    @Override
    public boolean tick(NpcContext ctx) {
        Trip t = trip;
        if (t == null) {
            return false;
        }
        PoweredNpc npc = ctx.npc();
        age++;
        if (jet != null) {
            burn(ctx, jet);
        }
        // This is checked again because burn may let go and clear the jet on this same tick.
        if (jet != null) {
            // The move keeps running while the jet burns.
            return true;
        }
        // This runs every tick after the cut, so height gained while jetting never counts toward
        // fall damage.
        npc.resetFallDistance();
        // Down means landed, in water, or falling for MAX_FALL_TICKS since letting go.
        boolean down = npc.onGround() || npc.isInWater() || age - cutAge >= MAX_FALL_TICKS;
        // Taps hold for their clip; flights hold for the landing clip after the cut when they engaged.
        int clipEnd = t.kind() == Kind.TAP ? TAP_CLIP_TICKS : cutAge + (engaged ? LAND_CLIP_TICKS : 0);
        // A tap stays open until tick 14 even after landing. An engaged flight cut at age 50 stays
        // open until age 59. A flight cut before engaging ends as soon as it is down.
        return !down || age < clipEnd;
    }

    @Override
    public void stop(NpcContext ctx, boolean interrupted) {
        planned = null;
        trip = null;
        jet = null;
        super.stop(ctx, interrupted);
    }

    // === Execution ==========================================================

    private void burn(NpcContext ctx, FireJetsEngine.Jet burning) {
        PoweredNpc npc = ctx.npc();
        NpcCaster caster = ctx.caster();
        Trip t = trip;
        int tick = FireJetsEngine.advance(burning);

        if (t.kind() == Kind.TAP) {
            if (tick >= TAP_THRUST_TICKS) {
                letGo(ctx, false);
                return;
            }
            FireJetsEngine.thrust(caster, burning, tick, new Steer(t.dir(), 0, 0));
            return;
        }

        // From tick 6 the flight is engaged: flight clip, and stamina drains every tick.
        if (tick == 6) {
            engaged = true;
            npc.showClip(PyroNpcKit.FIRE_JETS);
        }
        if (tick >= 6) {
            float up = 0.6F;
            // Same per-tick rate that flight() budgets for. Running dry ends the flight with a
            // held landing.
            if (!npc.stamina().drain(up, balanceKey(), npc.level().getGameTime())) {
                letGo(ctx, true);
                return;
            }
        }
        // Submerged or with water right overhead, the flight ends.
        if (npc.isUnderWater() || waterOverhead(npc)) {
            letGo(ctx, engaged);
            return;
        }
        Level level = npc.level();
        Vec3 pos = npc.position();
        Vec3 v = npc.getDeltaMovement();
        // The arrival radius grows with horizontal speed. At 1.0 blocks per tick it is 3.0. At 0.3
        // it would be 0.9 but is clamped up to 1.5, and at 2.5 it would be 7.5 but is clamped down
        // to 6.0.
        double cut = Math.max(CUT_MIN, Math.min(CUT_MAX, Math.sqrt(v.x * v.x + v.z * v.z) * GLIDE_TICKS));
        boolean safe = NpcNav.safeBelow(level, pos, SAFE_DROP);
        // Arrival also requires being no more than half a block below the destination, so a flight
        // that is still climbing under it keeps going.
        boolean arrived = NpcNav.flat(pos, t.dest()) <= cut && pos.y >= t.dest().y - 0.5;
        // The soft limit only ends a flight over safe ground. HARD_FLIGHT_TICKS ends it whatever
        // lies below.
        if ((safe && (arrived || tick >= SOFT_FLIGHT_TICKS)) || tick >= HARD_FLIGHT_TICKS) {
            letGo(ctx, engaged);
            return;
        }
        // Past the soft limit without a safe place to stop: turn back toward the start, cruising above it.
        if (tick >= SOFT_FLIGHT_TICKS && !turnedBack) {
            turnedBack = true;
            trip = new Trip(Kind.FLIGHT, t.dir(), t.from(), Math.max(pos.y, t.from().y + CLEARANCE), t.purpose(), t.from());
        }
        Vec3 dir = steer(npc, trip);
        FireJetsEngine.thrust(caster, burning, tick, new Steer(dir, 0, 0));
        npc.aimAt(npc.getEyePosition().add(dir.scale(8)), FLY_TURN);
        // The first RETAP_TICKS jet ticks are exempt from the stall check. Any tick with enough
        // travel resets the count.
        if (tick > RETAP_TICKS && burning.moved() < STALL_TRAVEL) {
            // Stuck against something for STALL_TICKS in a row: give up.
            if (++stalled >= STALL_TICKS) {
                letGo(ctx, engaged);
            }
        } else {
            stalled = 0;
        }
    }

    /**
     * Ends the jet; a held landing damps the velocity, plays the landing clip and lands the engine.
     */
    private void letGo(NpcContext ctx, boolean hold) {
        PoweredNpc npc = ctx.npc();
        jet = null;
        cutAge = age;
        if (!hold) {
            return;
        }
        Vec3 v = npc.getDeltaMovement();
        // A velocity of (1.0, 0.8, 0.0) becomes (0.45, 0.2, 0.0). Downward velocity is kept as it
        // is.
        npc.setDeltaMovement(v.x * FLARE, Math.min(v.y, FLARE_MAX_RISE), v.z * FLARE);
        // Marks the entity so its new velocity is sent to clients.
        npc.hurtMarked = true;
        npc.showClip(PyroNpcKit.FIRE_JETS_LAND);
        FireJetsEngine.land(ctx.caster());
    }

    /**
     * Direction toward the cruise point above the trip's destination; straight up when already there.
     */
    private static Vec3 steer(PoweredNpc npc, Trip t) {
        Vec3 d = new Vec3(t.dest().x, t.cruiseY(), t.dest().z).subtract(npc.position());
        // Within 0.01 of the cruise point (squared length 1.0e-4), this returns straight up
        // instead of normalizing a near-zero vector.
        return d.lengthSqr() < 1.0e-4 ? new Vec3(0, 1, 0) : d.normalize();
    }

    // === Planning ===========================================================

    private float plan(PoweredNpc npc, Trip t, float score) {
        planned = t;
        plannedTick = npc.tickCount;
        return score;
    }

    private static Trip tap(PoweredNpc npc, Vec3 dir, NpcTravel.Purpose purpose) {
        return new Trip(Kind.TAP, dir, npc.position(), 0, purpose, npc.position());
    }

    /**
     * A flight trip, if the distance is in range, stamina and heat cover the estimated burn, and a cruise line is clear.
     */
    @Nullable
    private Trip flight(PoweredNpc npc, Vec3 dest, NpcTravel.Purpose purpose) {
        Vec3 from = npc.position();
        double flat = NpcNav.flat(from, dest);
        if (flat < MIN_TRIP || flat > MAX_TRIP) {
            return null;
        }
        // Estimated burn length in jet ticks: six lead-in ticks before drain starts, one per block
        // at TRIP_SPEED, plus TRIP_SPARE_TICKS. A 20-block trip gives 6 + 20 + 10 = 36.
        int ticks = 6 + (int) Math.ceil(flat / TRIP_SPEED) + TRIP_SPARE_TICKS;
        // Stamina and heat for the whole estimated burn, checked at plan time.
        if (!npc.stamina().canAfford(RESERVE + 0.6F * ticks + RESERVE, balanceKey())) {
            return null;
        }
        // For 36 ticks the added heat is 0.02 + 0.144 = 0.164, and it must stay at or under the
        // mastery cap.
        float heatAfter = PyroHeatState.heat(npc.caster()) + 0.02F + 0.004F * ticks;
        if (heatAfter > PyroHeatState.cap(npc.mastery())) {
            return null;
        }
        // The low cruise line first, the higher one as the fallback.
        double base = Math.max(from.y, dest.y) + CLEARANCE;
        // From y 64 to y 70 this tries cruise 72.5, then 75.5.
        for (double cruise : new double[] { base, base + CLEARANCE_RETRY }) {
            if (routeClear(npc, from, dest, cruise)) {
                Vec3 dir = new Vec3(dest.x - from.x, cruise - from.y, dest.z - from.z).normalize();
                return new Trip(Kind.FLIGHT, dir, dest, cruise, purpose, from);
            }
        }
        return null;
    }

    /**
     * The up-and-over route: from the start to the cruise point above the destination, then down onto it, inside build height.
     */
    private static boolean routeClear(PoweredNpc npc, Vec3 from, Vec3 dest, double cruise) {
        Level level = npc.level();
        // Two blocks above cruise must be inside build height, for the body's head room.
        if (level.isOutsideBuildHeight(BlockPos.containing(dest.x, cruise + 2, dest.z))) {
            return false;
        }
        Vec3 over = new Vec3(dest.x, cruise, dest.z);
        return leg(npc, from, over) && leg(npc, over, dest);
    }

    private static boolean leg(PoweredNpc npc, Vec3 a, Vec3 b) {
        Level level = npc.level();
        Vec3 feet = new Vec3(0, 0.3, 0);
        Vec3 head = new Vec3(0, 1.6, 0);
        // Both feet and head lines must be clear, and fluid is checked at mid-body.
        return NpcNav.clearLine(level, npc, a.add(feet), b.add(feet))
                && NpcNav.clearLine(level, npc, a.add(head), b.add(head))
                && !NpcNav.crossesFluid(level, a.add(0, 0.9, 0), b.add(0, 0.9, 0));
    }

    // === Spots ==============================================================

    /** Search bound passed to NpcNav.standInColumn. */
    private static final int SPOT_CLIMB = 2;

    /**
     * A standing spot on the NPC's side of the target with a clear line to its eyes; on a ledge the spot may not sit far below the target.
     */
    @Nullable
    private static Vec3 approachSpot(PoweredNpc npc, LivingEntity target, boolean ledge) {
        Level level = npc.level();
        Vec3 toward = new Vec3(npc.getX() - target.getX(), 0, npc.getZ() - target.getZ());
        // When the NPC stands on the target's column this falls back to +x, so normalize never
        // sees zero.
        toward = toward.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : toward.normalize();
        Vec3 side = new Vec3(-toward.z, 0, toward.x);
        Vec3 eye = target.getEyePosition();
        for (double d : APPROACH) {
            for (double s : APPROACH_SIDE) {
                Vec3 p = target.position().add(toward.scale(d)).add(side.scale(s));
                Vec3 stand = NpcNav.standInColumn(level, p, SPOT_CLIMB, ledge ? 2 : 6);
                if (stand == null
                        || ledge && stand.y < target.getY() - 1.5
                        || !NpcNav.clearLine(level, npc, stand.add(0, 1.5, 0), eye)) {
                    continue;
                }
                return stand;
            }
        }
        return null;
    }

    /**
     * A tap direction away from the target, turning up to 80° to find a clear line with safe ground and no fluid.
     */
    @Nullable
    private static Vec3 escapeDir(PoweredNpc npc, LivingEntity target) {
        Level level = npc.level();
        Vec3 away = new Vec3(npc.getX() - target.getX(), 0, npc.getZ() - target.getZ());
        // With no horizontal offset, this goes opposite the NPC's facing.
        away = away.lengthSqr() < 1.0e-4 ? Vec3.directionFromRotation(0, npc.getYRot() + 180) : away.normalize();
        Vec3 low = npc.position().add(0, 0.5, 0);
        Vec3 high = npc.position().add(0, 1.7, 0);
        for (double turn : ESCAPE_TURNS) {
            // Straight away first, then 40° and 80° to each side, alternating.
            Vec3 d = away.yRot((float) Math.toRadians(turn));
            Vec3 reach = d.scale(ESCAPE_REACH).add(0, 1, 0);
            if (!NpcNav.clearLine(level, npc, low, low.add(reach))
                    || !NpcNav.clearLine(level, npc, high, high.add(reach))
                    || !NpcNav.safeBelow(level, low.add(reach), 6)
                    || NpcNav.crossesFluid(level, low, low.add(reach))
                    || !safeRunOut(npc, d)) {
                continue;
            }
            // Mostly horizontal, with some lift.
            return new Vec3(d.x * 0.85, 0.5, d.z * 0.85).normalize();
        }
        return null;
    }

    /** False if the line ahead passes over an unsafe drop before it hits a wall. */
    private static boolean safeRunOut(PoweredNpc npc, Vec3 d) {
        Level level = npc.level();
        Vec3 low = npc.position().add(0, 0.5, 0);
        // One sample per block up to TAP_REACH. A wall reached first means the run-out stops there
        // and counts as safe.
        for (int i = 1; i <= TAP_REACH; i++) {
            Vec3 p = low.add(d.scale(i));
            if (!NpcNav.clearLine(level, npc, low, p)) {
                return true;
            }
            if (!NpcNav.safeBelow(level, p, 6)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A near-vertical tap leaning toward the target, if there is room above the eyes.
     */
    @Nullable
    private static Vec3 popUpDir(PoweredNpc npc, LivingEntity target) {
        Vec3 toward = new Vec3(target.getX() - npc.getX(), 0, target.getZ() - npc.getZ());
        // Directly under the target the pop-up is straight up.
        toward = toward.lengthSqr() < 1.0e-4 ? Vec3.ZERO : toward.normalize();
        // About 20° off vertical toward the target.
        Vec3 dir = toward.scale(0.35).add(0, 0.94, 0).normalize();
        Vec3 eye = npc.getEyePosition();
        return NpcNav.clearLine(npc.level(), npc, eye, eye.add(dir.scale(POP_UP_ROOM))) ? dir : null;
    }

    /**
     * A trip when none was planned for this tick: an approach flight toward the target, else a straight-up tap.
     */
    private Trip fallbackTrip(NpcContext ctx) {
        PoweredNpc npc = ctx.npc();
        LivingEntity target = ctx.target();
        if (target != null) {
            Vec3 spot = approachSpot(npc, target, target.getY() - npc.getY() > LEDGE_RISE);
            Trip t = spot == null ? null : flight(npc, spot, NpcTravel.Purpose.ENGAGE);
            if (t != null) {
                return t;
            }
        }
        return tap(npc, new Vec3(0, 1, 0), NpcTravel.Purpose.ENGAGE);
    }

    /**
     * Whether a path reaches the target without a long detour; recomputed at most every REACH_RECHECK ticks.
     */
    private boolean reachable(PoweredNpc npc, LivingEntity target) {
        if (npc.tickCount - reachCheckedAt >= REACH_RECHECK) {
            reachCheckedAt = npc.tickCount;
            // The search is narrowed only for this one path and restored right after.
            npc.getNavigation().setMaxVisitedNodesMultiplier(REACH_SEARCH);
            Path path = npc.getNavigation().createPath(target, 1);
            npc.getNavigation().resetMaxVisitedNodesMultiplier();
            double straight = npc.distanceTo(target);
            // For a straight distance of 10, the path may use at most 10 × 2 + 8 = 28 nodes.
            reachable = path != null && path.canReach() && path.getNodeCount() <= straight * DETOUR + DETOUR_SLACK;
        }
        return reachable;
    }

    private static boolean canFly(PoweredNpc npc) {
        return !npc.isUnderWater() && !waterOverhead(npc);
    }

    /** Fluid in any of the three blocks above the eyes. */
    private static boolean waterOverhead(PoweredNpc npc) {
        Level level = npc.level();
        Vec3 eye = npc.getEyePosition();
        for (int dy = 1; dy <= 3; dy++) {
            if (!level.getFluidState(BlockPos.containing(eye.x, eye.y + dy - 0.5, eye.z)).isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
