package com.fensaro.awakened.client;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Pure geometry for web-swing assists: fan anchor scoring, release timing, floor clearance of the
 * rope, catch-fall and dive caps.
 */
final class SwingAssist {
    private SwingAssist() {
    }

    /** Anchor fan, in degrees relative to the heading. */
    private static final double[] FAN_YAW_DEG = {-24, -12, 0, 12, 24};
    private static final double[] FAN_PITCH_DEG = {30, 42, 55, 68};
    /** Preferred anchor elevation; grounded swings prefer a higher anchor. */
    private static final double IDEAL_ELEVATION_DEG = 45.0;
    private static final double IDEAL_GROUNDED_ELEVATION_DEG = 60.0;
    /** Preferred anchor distance, growing with horizontal speed up to a maximum. */
    private static final double IDEAL_DISTANCE = 18.0;
    private static final double IDEAL_DISTANCE_PER_SPEED = 7.0;
    private static final double IDEAL_DISTANCE_MAX = 30.0;
    /** How far ahead a fan anchor must be when airborne, growing with horizontal speed. */
    private static final double MIN_AHEAD = 2.0;
    private static final double MIN_AHEAD_PER_SPEED = 4.0;
    /** Score bonus for the anchor under the crosshair. */
    private static final double CROSSHAIR_BONUS = 0.6;
    /** Rise ratio (vertical over total speed) at which release timing is full. */
    private static final double SWEET_RISE = 0.5;
    /** Clearance kept between the rope's end and the floor. */
    private static final double FLOOR_CLEARANCE = 0.8;
    /** Maximum rope shortening per call. */
    private static final double SHORTEN_PER_TICK = 0.2;
    /** Horizontal offset of the floor probe from the anchor toward the player. */
    private static final double PROBE_OFFSET = 1.5;
    /** Extra probe depth below the rope's end. */
    private static final double BELOW_ANCHOR = 2.0;
    /** Catch-fall: minimum fall speed, kept fraction of speed and downward share of the new direction. */
    private static final double CATCH_MIN_FALL = 0.5;
    private static final double CATCH_KEEP = 0.9;
    private static final double CATCH_SINK = 0.2;
    /** Maximum factor a dive may exceed the speed cap by. */
    private static final double DIVE_CAP_MAX = 1.3;

    /**
     * Picks the best anchor: the crosshair hit (with a bonus) or a hit from the fan around the heading,
     * scored by elevation and distance. Returns null if nothing qualifies.
     */
    static Vec3 bestAnchor(Level level, Player player, Vec3 motion, double maxRange, double maxRope, double minDy,
                           boolean grounded) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 heading = new Vec3(look.x, 0.0, look.z);
        // Looking straight up or down leaves no horizontal look, so the heading falls back to
        // motion and then to +Z.
        if (heading.lengthSqr() < 0.0001) {
            Vec3 dm = player.getDeltaMovement();
            heading = new Vec3(dm.x, 0.0, dm.z);
        }
        if (heading.lengthSqr() < 0.0001) {
            heading = new Vec3(0.0, 0.0, 1.0);
        }
        heading = heading.normalize();
        double idealElevation = grounded ? IDEAL_GROUNDED_ELEVATION_DEG : IDEAL_ELEVATION_DEG;
        double hSpeed = Math.sqrt(motion.x * motion.x + motion.z * motion.z);
        // Example: at hSpeed 1.0 the ideal distance is 18 + 7 = 25. From hSpeed ≈ 1.71 upward it
        // stays at 30.
        double idealDistance = Math.min(IDEAL_DISTANCE_MAX, IDEAL_DISTANCE + hSpeed * IDEAL_DISTANCE_PER_SPEED);
        // Example: airborne at hSpeed 0.5, a fan anchor must be at least 2 + 2 = 4 blocks ahead.
        // Grounded swings have no minimum.
        double minAhead = grounded ? 0.0 : MIN_AHEAD + hSpeed * MIN_AHEAD_PER_SPEED;
        Vec3 best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        Vec3 aimed = cast(level, player, eye, look, maxRange);
        if (aimed != null && qualifies(player, eye, heading, aimed, maxRope, minDy)) {
            best = aimed;
            // The crosshair hit is exempt from minAhead and gets +0.6, so it beats a fan hit that
            // scores up to 0.6 better.
            bestScore = score(player, heading, aimed, idealElevation, idealDistance) + CROSSHAIR_BONUS;
        }
        for (double yaw : FAN_YAW_DEG) {
            Vec3 across = rotateY(heading, Math.toRadians(yaw));
            for (double pitch : FAN_PITCH_DEG) {
                double p = Math.toRadians(pitch);
                Vec3 dir = across.scale(Math.cos(p)).add(0.0, Math.sin(p), 0.0);
                Vec3 hit = cast(level, player, eye, dir, maxRange);
                if (hit != null && qualifies(player, eye, heading, hit, maxRope, minDy)
                        && !(ahead(player, heading, hit) < minAhead)) {
                    // Off-heading fan anchors score a little lower.
                    double s = score(player, heading, hit, idealElevation, idealDistance) - Math.abs(yaw) / 60.0;
                    // The strict comparison keeps the earlier candidate on ties: the crosshair
                    // first, then the fan in array order.
                    if (s > bestScore) {
                        bestScore = s;
                        best = hit;
                    }
                }
            }
        }
        return best;
    }

    /** How well-timed a release is, from 0 (not rising) to 1 (rising steeply enough). */
    static double releaseTiming(Vec3 vel) {
        double speed = vel.length();
        if (speed < 0.0001) {
            return 0.0;
        }
        double rise = vel.y / speed;
        if (rise <= 0.0) {
            return 0.0;
        }
        // Example: a rise of 0.25 gives 0.5. A rise of 0.5 or more gives 1.
        return Math.min(1.0, rise / SWEET_RISE);
    }

    /**
     * Shortens the rope if its end would reach the floor below the anchor, by at most
     * {@link #SHORTEN_PER_TICK} per call and never below {@code minRope}.
     */
    static double clearanceRope(Level level, Player player, Vec3 anchor, double ropeLen, double minRope) {
        // With an anchor less than 2 blocks above the player's feet, the rope is never shortened.
        if (anchor.y - player.getY() < BELOW_ANCHOR) {
            return ropeLen;
        }
        Vec3 toPlayer = player.position().subtract(anchor);
        Vec3 flat = new Vec3(toPlayer.x, 0.0, toPlayer.z);
        // The probe is offset 1.5 blocks toward the player. If the player is straight below, it
        // probes under the anchor itself.
        Vec3 from = flat.lengthSqr() > 0.0001 ? anchor.add(flat.normalize().scale(PROBE_OFFSET)) : anchor;
        // The probe reaches 2 blocks below the rope's end, so floors just past the end still
        // count.
        Vec3 to = new Vec3(from.x, anchor.y - ropeLen - BELOW_ANCHOR, from.z);
        BlockHitResult floor = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                player));
        if (floor.getType() != HitResult.Type.BLOCK) {
            return ropeLen;
        }
        double clear = anchor.y - floor.getLocation().y - FLOOR_CLEARANCE;
        if (clear >= ropeLen) {
            return ropeLen;
        }
        // Example: rope 10 with clear 9.5 gives 9.8, and clear 3 also gives 9.8. minRope overrides
        // both.
        return Math.max(minRope, Math.max(clear, ropeLen - SHORTEN_PER_TICK));
    }

    /** Redirects a falling velocity along the look heading, keeping most of its speed and sinking slightly. */
    static Vec3 catchFall(Vec3 vel, Vec3 look) {
        // Only falls faster than 0.5 per tick are redirected.
        if (-vel.y < CATCH_MIN_FALL) {
            return vel;
        }
        Vec3 heading = new Vec3(look.x, 0.0, look.z);
        if (heading.lengthSqr() < 0.0001) {
            heading = new Vec3(vel.x, 0.0, vel.z);
        }
        if (heading.lengthSqr() < 0.0001) {
            return vel;
        }
        double speed = vel.length() * CATCH_KEEP;
        // 0.96 = 1 - CATCH_SINK^2, so the horizontal and sinking parts make a unit direction.
        return heading.normalize().scale(speed * Math.sqrt(0.96)).add(0.0, -speed * CATCH_SINK, 0.0);
    }

    /**
     * Turns velocity moving away from the anchor into motion along the rope's tangent, losing up to
     * {@code 1 - CATCH_KEEP} of the speed depending on how directly it pulled away.
     */
    static Vec3 catchOnRope(Vec3 vel, Vec3 pos, Vec3 anchor, Vec3 look) {
        Vec3 toAnchor = anchor.subtract(pos);
        double dist = toAnchor.length();
        double speed = vel.length();
        // At the anchor or at rest, the velocity is returned unchanged.
        if (!(dist < 0.0001) && !(speed < 0.0001)) {
            Vec3 rope = toAnchor.scale(1.0 / dist);
            double inward = vel.dot(rope);
            // Motion toward or across the anchor is left alone. Only outward motion is caught.
            if (inward >= 0.0) {
                return vel;
            }
            Vec3 tangent = vel.subtract(rope.scale(inward));
            // A tangent under 10% of the speed is too unstable to follow, so the look direction
            // projected off the rope is used instead.
            if (tangent.lengthSqr() < 0.01 * speed * speed) {
                tangent = look.subtract(rope.scale(look.dot(rope)));
            }
            if (tangent.lengthSqr() < 1e-06) {
                return vel;
            }
            // away runs from 0 to 1. Pulling straight away keeps 90% of the speed, and away 0.5
            // keeps 95%.
            double away = -inward / speed;
            return tangent.normalize().scale(speed * (1.0 - (1.0 - CATCH_KEEP) * away));
        }
        return vel;
    }

    /** Factor by which a falling rider may exceed {@code maxSpeed}, between 1 and {@link #DIVE_CAP_MAX}. */
    static double diveCap(Vec3 vel, double maxSpeed) {
        if (-vel.y < CATCH_MIN_FALL) {
            return 1.0;
        }
        // Example: with maxSpeed 1.0, speed 1.2 gives 1.08, while speed 2.0 gives 1.8, capped at
        // 1.3.
        return Math.max(1.0, Math.min(DIVE_CAP_MAX, vel.length() * CATCH_KEEP / maxSpeed));
    }

    private static Vec3 cast(Level level, Player player, Vec3 eye, Vec3 dir, double range) {
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(dir.scale(range)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : null;
    }

    /** High enough above the eye, within rope reach and not clearly behind the player. */
    private static boolean qualifies(Player player, Vec3 eye, Vec3 heading, Vec3 hit, double maxRope, double minDy) {
        Vec3 offset = hit.subtract(player.position());
        // Height is measured from the eye, but reach is measured from the feet. Anchors up to 1
        // block behind still qualify.
        return hit.y >= eye.y + minDy && offset.length() <= maxRope && ahead(player, heading, hit) >= -1.0;
    }

    private static double score(Player player, Vec3 heading, Vec3 hit, double idealElevationDeg, double idealDistance) {
        Vec3 offset = hit.subtract(player.position());
        // Ahead is floored at 0.001, so anchors overhead or behind read close to 90°. Example: 10
        // ahead and 10 up gives 45°.
        double elevation = Math.toDegrees(Math.atan2(offset.y, Math.max(ahead(player, heading, hit), 0.001)));
        // Each 30° off the ideal elevation costs 1, and each 20 blocks off the ideal distance
        // costs 1.
        return -Math.abs(elevation - idealElevationDeg) / 30.0 - Math.abs(offset.length() - idealDistance) / 20.0;
    }

    /** Horizontal distance of the hit along the heading. */
    private static double ahead(Player player, Vec3 heading, Vec3 hit) {
        Vec3 offset = hit.subtract(player.position());
        return offset.x * heading.x + offset.z * heading.z;
    }

    private static Vec3 rotateY(Vec3 v, double radians) {
        double c = Math.cos(radians);
        double s = Math.sin(radians);
        return new Vec3(v.x * c - v.z * s, v.y, v.x * s + v.z * c);
    }
}
