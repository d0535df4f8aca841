package com.fensaro.awakened.core.npc;

import com.fensaro.awakened.content.entity.ThreatMoves;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * The steering brain: moves the mob by setting navigation/move-control each tick.
 * Approach weaves toward the target in short path legs; retreat backs away from the
 * threat; circle walks a path around the target. Reactive touches: backstep shuffle,
 * serpentine pathing and random orbit flips.
 */
public final class NpcFootwork {

    /** What the mob is currently doing with its feet. */
    public enum Mode { STILL, APPROACH, RETREAT, CIRCLE, WALK }

    private final Mob mob;

    // Seek: repath at most every REPATH_TICKS (or when the path is done), weaving
    // to alternating sides of the direct line.
    private static final int REPATH_TICKS = 10;
    /**
     * Shared by approach, retreat and walkTo, so switching between them keeps one throttle. path()
     * pushes it out after a failed search.
     */
    private int repathAt;
    private static final double SERPENTINE_AMP_MIN = 1.5;
    private static final double SERPENTINE_AMP_MAX = 2.5;
    private static final double SERPENTINE_STRIDE = 8.0;
    private boolean serpentineRight;
    // Backstep: a started retreat owns the legs for BACKSTEP_TICKS, heading for a spot
    // BACKSTEP_REACH blocks away from the threat.
    private int retreatUntil;
    private static final int BACKSTEP_TICKS = 15;
    private static final double BACKSTEP_REACH = 4.0;
    // Backstep fan (degrees off straight-away), tried in this order.
    private static final double[] BACKSTEP_TURNS = {0, 40, -40, 80, -80, 120, -120};
    // Orbit: the flip timer re-rolls the direction; jukes flip much sooner.
    private boolean clockwise;
    private int flipAt;
    private boolean juke;
    /**
     * Normal flips come every 120 to 239 ticks and juke flips every 10 to 29, since nextInt
     * excludes its bound.
     */
    private static final int FLIP_MIN = 120, FLIP_SPAN = 120;
    private static final int JUKE_FLIP_MIN = 10, JUKE_FLIP_SPAN = 20;
    private static final float LOOK_SPEED = 30;

    /** The current footwork mode. */
    private Mode mode = Mode.STILL;

    public Mode mode() {
        return mode;
    }

    public NpcFootwork(Mob mob) {
        this.mob = mob;
    }

    /** Keep the target within a distance band: back off when closer than min, close in
     * when farther than max, orbit in between. {@code speed <= 0} stands still. */
    public void keepBand(LivingEntity target, double minDist, double maxDist, double speed) {
        keepBand(target, minDist, maxDist, speed, false);
    }

    /** The juke variant: the orbit flips direction often. */
    public void keepBand(LivingEntity target, double minDist, double maxDist, double speed, boolean juke) {
        this.juke = juke;
        face(target);
        if (speed <= 0) {
            mob.getNavigation().stop();
            mode = Mode.STILL;
            return;
        }
        // Both the seek and the orbit aim at the middle of the band: a band of 8 to 16 aims at 12.
        double dist = mob.distanceTo(target);
        // A started backstep plays out in full before anything else takes over.
        if (mob.tickCount < retreatUntil || dist < minDist) {
            // A new 15-tick window opens only once the last one has ended. If the target is still
            // inside minDist then, the next window starts at once.
            if (mob.tickCount >= retreatUntil) retreatUntil = mob.tickCount + BACKSTEP_TICKS;
            retreat(target, speed);
        } else if (dist > maxDist) approach(target, (minDist + maxDist) * 0.5, speed);
        else circle(target, (minDist + maxDist) * 0.5, speed);
    }

    /** Drive the mob toward a dry-land point with the move control rather than
     * navigation, jumping when it bumps into the bank. */
    public static void wadeTo(Mob mob, Vec3 land, double speed) {
        // Navigation is stopped first so its path-following does not overwrite the wanted position
        // set next.
        mob.getNavigation().stop();
        mob.getMoveControl().setWantedPosition(land.x, land.y, land.z, speed);
        // Jump at a wall, whether standing on ground or in water.
        if ((mob.horizontalCollision && mob.onGround()) || (mob.horizontalCollision && mob.isInWater())) {
            mob.getJumpControl().jump();
        }
    }

    public void still() {
        mob.getNavigation().stop();
        mode = Mode.STILL;
    }

    public void face(LivingEntity target) {
        mob.getLookControl().setLookAt(target, LOOK_SPEED, LOOK_SPEED);
    }

    /** Seek the target leg by leg: near the orbit radius path straight at it, otherwise
     * hop a stride toward it with a sideways weave. */
    public void approach(LivingEntity target, double orbitRadius, double speed) {
        mode = Mode.APPROACH;
        // Cooldown: a seek that just failed must not re-search every tick.
        if (mob.tickCount < noPathUntil) return;
        // Repath once the REPATH_TICKS throttle runs out or the current path is done, whichever
        // comes first.
        if (mob.tickCount < repathAt && !mob.getNavigation().isDone()) return;
        repathAt = mob.tickCount + REPATH_TICKS;
        double dist = mob.distanceTo(target);
        // Close enough: path to the target itself.
        if (dist <= orbitRadius + 1) {
            path(mob.getNavigation().moveTo(target, speed));
            return;
        }
        // Hop a stride toward the target, stopping short of the orbit radius.
        Vec3 dir = new Vec3(target.getX() - mob.getX(), 0, target.getZ() - mob.getZ()).normalize();
        // Alternate the weave's side each path.
        serpentineRight = !serpentineRight;
        double weave = SERPENTINE_AMP_MIN + mob.getRandom().nextDouble() * (SERPENTINE_AMP_MAX - SERPENTINE_AMP_MIN);
        // (-z, 0, x) is dir turned a quarter turn flat, so the sway lies across the approach line.
        Vec3 sway = new Vec3(-dir.z, 0, dir.x).scale(serpentineRight ? weave : -weave);
        // Here dist exceeds orbitRadius + 1, so the stride is positive. Dist 20 with radius 12
        // gives 8, and dist 14 gives 2, plus the sway.
        Vec3 dest = mob.position().add(dir.scale(Math.min(SERPENTINE_STRIDE, dist - orbitRadius))).add(sway);
        path(mob.getNavigation().moveTo(dest.x, dest.y, dest.z, speed));
    }

    /** Back off from a threat, preferring a spot that keeps sight of its eyes. */
    public void retreat(LivingEntity threat, double speed) {
        retreat(threat.position(), threat.getEyePosition(), speed);
    }

    /** Back off from a point, with no line-of-sight test. */
    public void retreatFrom(Vec3 from, double speed) {
        retreat(from, null, speed);
    }

    private void retreat(Vec3 from, @Nullable Vec3 keepEye, double speed) {
        mode = Mode.RETREAT;
        Vec3 away = new Vec3(mob.getX() - from.x, 0, mob.getZ() - from.z);
        // With the mob on top of the point there is no direction away, so it backs off opposite
        // its own facing.
        if (away.lengthSqr() < 1.0E-4) away = Vec3.directionFromRotation(0, mob.getYRot() + 180);
        else away = away.normalize();
        // Re-path only on the REPATH_TICKS beat. Each turn in the fan is tried in order;
        // the first stand-able spot (with sight of keepEye, if given) wins, else the
        // straight-away point is used as is.
        if (mob.tickCount < repathAt) return;
        // Unlike approach, a finished path does not cut the wait short here, and noPathUntil is
        // never consulted.
        repathAt = mob.tickCount + REPATH_TICKS;
        Vec3 stand = mob.position().add(away.scale(BACKSTEP_REACH));
        for (double turn : BACKSTEP_TURNS) {
            Vec3 out = mob.position().add(away.yRot((float) Math.toRadians(turn)).scale(BACKSTEP_REACH));
            Vec3 column = NpcNav.standInColumn(mob.level(), out, 1, 2);
            if (column != null && (keepEye == null || NpcNav.clearLine(mob.level(),
                    mob, column.add(0, mob.getEyeHeight(), 0), keepEye))) {
                stand = column;
                break;
            }
        }
        path(mob.getNavigation().moveTo(stand.x, stand.y, stand.z, speed));
    }

    /** Walk to a fixed spot, with the same repath throttling as the seek. */
    public void walkTo(Vec3 dest, double speed) {
        mode = Mode.WALK;
        if (mob.tickCount < noPathUntil) return;
        if (mob.tickCount < repathAt && !mob.getNavigation().isDone()) return;
        repathAt = mob.tickCount + REPATH_TICKS;
        path(mob.getNavigation().moveTo(dest.x, dest.y, dest.z, speed));
    }

    /** Cool down after a path that found nothing, and longer after one that found a
     * route that can't reach its destination. */
    private static final int NO_PATH_BACKOFF = 20;
    private static final int PARTIAL_PATH_BACKOFF = 40;
    private int noPathUntil;

    /**
     * A partial route is still followed. Only new searches by approach and walkTo wait the longer
     * 40 ticks, and repathAt is left alone.
     */
    private void path(boolean found) {
        // A failed search parks approach and walkTo for 20 ticks through noPathUntil, and retreat
        // through repathAt.
        if (!found) { repathAt = mob.tickCount + NO_PATH_BACKOFF; noPathUntil = repathAt; }
        else if (mob.getNavigation().getPath() != null && !mob.getNavigation().getPath().canReach())
            noPathUntil = mob.tickCount + PARTIAL_PATH_BACKOFF;
    }

    /** Flip the orbit direction by hand and repath the circle right away. */
    public void flip() {
        clockwise = !clockwise;
        flipAt = mob.tickCount + JUKE_FLIP_MIN + mob.getRandom().nextInt(JUKE_FLIP_SPAN);
        // Forces the next circle() to take a fresh phase from the mob's angle and to path at once.
        lastCircleTick = -1000;
        circleRepathAt = 0;
    }

    /** Drop every repath cooldown at once. */
    public void repathNow() {
        repathAt = 0;
        noPathUntil = 0;
        retreatUntil = 0;
    }

    /** Orbit: walk a path around the target at the given radius. */
    private static final int CIRCLE_REPATH = 5;
    private static final int CIRCLE_LEAD = 8;
    private int lastCircleTick = -1000;
    private double phase;
    private int frame;
    private int circleRepathAt;

    public void circle(LivingEntity target, double radius, double speed) {
        mode = Mode.CIRCLE;
        // This returns before lastCircleTick is updated, so even one airborne tick restarts the
        // orbit from the mob's current angle on landing.
        if (!mob.onGround()) return;
        // Randomized flips keep the orbit direction unpredictable.
        if (mob.tickCount >= flipAt) {
            boolean was = clockwise;
            // Jukes flip three times in four.
            clockwise = juke ? (mob.getRandom().nextInt(4) == 0) == clockwise : mob.getRandom().nextBoolean();
            // A timer set before juke was turned on may be up to 239 ticks away. The juke branch
            // below cuts any wait over 30 back to 10 to 29.
            flipAt = mob.tickCount + (juke ? JUKE_FLIP_MIN + mob.getRandom().nextInt(JUKE_FLIP_SPAN)
                    : FLIP_MIN + mob.getRandom().nextInt(FLIP_SPAN));
            // On a real flip, restart the walk frame and repath now.
            if (was != clockwise) { lastCircleTick = -1000; circleRepathAt = 0; }
        } else if (juke && flipAt - mob.tickCount > 30) flipAt = mob.tickCount + JUKE_FLIP_MIN + mob.getRandom().nextInt(JUKE_FLIP_SPAN);
        // A new orbit starts from the mob's current angle around the target.
        if (mob.tickCount - lastCircleTick > 1) {
            phase = Math.atan2(mob.getZ() - target.getZ(), mob.getX() - target.getX());
            frame = 0;
        }
        lastCircleTick = mob.tickCount;
        frame++;
        if (mob.tickCount < circleRepathAt && !mob.getNavigation().isDone()) return;
        ThreatMoves.circleAround(mob, target, radius, 1.0, clockwise, frame + CIRCLE_LEAD, phase, speed);
        // Repath sooner or later depending on how the new path turned out.
        Path ahead = mob.getNavigation().getPath();
        // No path waits 20 ticks, a reachable one 5 and a partial one 40, unless the path finishes
        // first.
        circleRepathAt = mob.tickCount + (ahead == null ? NO_PATH_BACKOFF
                : ahead.canReach() ? CIRCLE_REPATH : PARTIAL_PATH_BACKOFF);
    }
}
