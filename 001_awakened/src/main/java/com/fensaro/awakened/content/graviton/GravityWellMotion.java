/*
 * Resolves Gravity Well targets and computes the body's velocity for each tick of the ride. target
 * takes the stand point AimUtil finds along the aim within RANGE, kept WALL_OFF from walls. step
 * turns the feet position, current velocity and well point into a new velocity: a hover spring
 * once arrived, otherwise drag undone, a pull toward a point raised above the well, damped
 * sideways drift near it, and a speed cap that leaves room to brake. Server values set the well's
 * gravity and lifetime; client values shape the flight.
 */
package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Lab;

import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Gravity Well's target lookup and per-tick flight step, tuned by Lab values.
 */
public final class GravityWellMotion {

    /** Gravity attribute modifier present while a well holds the body. */
    public static final ResourceLocation GRAVITY_ID = AwId.of("graviton_well_gravity");

    // --- server tunables

    /** Scan range along the aim. */
    public static final Lab.Value RANGE = Lab.SERVER.def("graviton.well.range", 50.0, 10, 120, 1);

    /** Gravity applied to the body while a well holds it. */
    public static final Lab.Value GRAVITY = Lab.SERVER.def("graviton.well.gravity", 0.03, 0.005, 0.07, 0.005);

    /** Ticks a well lives before it closes. */
    public static final Lab.Value LIFE = Lab.SERVER.def("graviton.well.life_ticks", 60, 20, 200, 1);

    // --- client tunables

    /** Per-tick acceleration toward the arc aim point. */
    public static final Lab.Value PULL = Lab.CLIENT.def("graviton.well.pull", 0.13, 0.02, 0.4, 0.01);

    /** Top speed for an unchained well. */
    public static final Lab.Value MAX_SPEED = Lab.CLIENT.def("graviton.well.max_speed", 2.0, 0.5, 4.0, 0.05);

    /** Extra top speed per chained well, up to {@link #CHAIN_CAP} wells. */
    public static final Lab.Value CHAIN_BONUS = Lab.CLIENT.def("graviton.well.chain_bonus", 0.25, 0, 1, 0.05);

    /**
     * Wells past this count add no further speed bonus.
     */
    public static final Lab.Value CHAIN_CAP = Lab.CLIENT.def("graviton.well.chain_cap", 3, 0, 8, 1);

    /** Deceleration used to cap speed so the ride stops at the well instead of overshooting. */
    public static final Lab.Value BRAKE = Lab.CLIENT.def("graviton.well.brake", 0.22, 0.05, 0.8, 0.01);

    /** Distance to the well that counts as arrived. */
    public static final Lab.Value ARRIVE = Lab.CLIENT.def("graviton.well.arrive", 1.2, 0.3, 4.0, 0.1);

    /** The arc's rise as a fraction of the remaining distance: the aim point sits this far above
     *  the well, so the ride climbs and levels out as it nears. Zero = the straight line. */
    public static final Lab.Value ARC = Lab.CLIENT.def("graviton.well.arc", 0.12, 0, 0.5, 0.01);

    /** Carried-velocity multiplier per tick. */
    public static final Lab.Value KEEP = Lab.CLIENT.def("graviton.well.keep", 0.99, 0.9, 1.0, 0.005);

    /** Damping on the velocity's cross-track drift, applied only inside the braking zone and
     *  fading toward its edge. */
    public static final Lab.Value PERP_DAMP = Lab.CLIENT.def("graviton.well.perp_damp", 0.15, 0, 0.6, 0.01);

    public static final Lab.Value HOP = Lab.CLIENT.def("graviton.well.hop", 0.45, 0, 1, 0.05);

    /** Spring back to the well point once arrived. */
    public static final Lab.Value HOVER = Lab.CLIENT.def("graviton.well.hover_spring", 0.3, 0.05, 1, 0.05);

    /**
     * These divide out vanilla's per-tick damping in step, horizontal and vertical while airborne
     * and overall in water, so KEEP alone decides how much momentum carries over.
     */
    private static final double AIR_FRICTION = 0.91;
    private static final double AIR_DRAG = 0.98;   // extra drag on the vertical axis airborne
    private static final double WATER_DRAG = 0.8;  // vanilla's swimming damping

    /** Offset of the stand point from walls. */
    public static final double WALL_OFF = 0.45;

    public static final double BODY_HEIGHT = 1.85;

    private GravityWellMotion() {
    }

    /** A well target: the stand point, the face it was found on, and whether it is on a surface. */
    public record Target(Vec3 point, Direction face, boolean surface) {}

    // ---- target

    /** The stand point along the player's aim. */
    public static Optional<Target> target(Player body) {
        AimUtil.Stand stand = AimUtil.standPoint(body, RANGE.get(), WALL_OFF);
        // The stand point's face and surface flag are copied into the Target, and the result
        // always holds a value.
        return Optional.of(new Target(stand.point(), stand.face(), stand.surface()));
    }

    /** Whether the server has the well's gravity modifier on this body. */
    public static boolean serverLive(LivingEntity body) {
        AttributeInstance gravity = body.getAttribute(Attributes.GRAVITY);
        // A body without a gravity attribute reads as not live.
        return gravity != null && gravity.hasModifier(GRAVITY_ID);
    }

    // ---- flight step ---------------------------------------------------------

    /** Top speed for a chain of the given length. */
    public static double maxSpeed(int chain) {
        // With defaults, chain 0 gives 2.0 and chain 5 gives 2.0 + 0.25 × min(5, 3) = 2.75.
        return MAX_SPEED.get() + CHAIN_BONUS.get() * Math.min(chain, CHAIN_CAP.getI());
    }

    public static boolean arrived(Vec3 feet, Vec3 well) {
        // Strict radius with no slack, so this is tighter than the server's arrive-plus-0.6 test.
        return feet.distanceTo(well) < ARRIVE.get();
    }

    /**
     * One tick of the ride: undo vanilla drag, keep momentum, pull toward the arc point, damp
     * cross-track drift near the well, then cap speed so the body can still brake in time.
     * Once arrived, a spring holds the body on the well point.
     */
    public static Vec3 step(Vec3 feet, Vec3 v, Vec3 well,
            boolean onGround, boolean inWater, boolean arrived, int chain) {
        Vec3 d = well.subtract(feet);
        double dist = d.length();
        // The spring replaces the velocity outright with HOVER times the offset: 1 block off at
        // 0.3 gives 0.3 per tick, shrinking as the body nears. The 1e-4 floor also keeps later
        // steps from dividing by a near-zero distance.
        if (arrived || dist < 1.0e-4) return d.scale(HOVER.get());
        // Undo vanilla's drag so momentum carries through the ride.
        if (inWater) v = v.scale(1.0 / WATER_DRAG);
        else if (!onGround) v = new Vec3(v.x / AIR_FRICTION, v.y / AIR_DRAG, v.z / AIR_FRICTION);
        v = v.scale(KEEP.get());
        // The aim point rises ARC times the remaining distance above the well: 20 blocks away at
        // 0.12 it sits 2.4 higher, sinking onto the well as dist falls.
        Vec3 aim = well.add(0, ARC.get() * dist, 0).subtract(feet).normalize();
        v = v.add(aim.scale(PULL.get()));

        // dist is at least 1e-4 here, so this is the unit direction toward the well.
        Vec3 dir = d.scale(1.0 / dist);
        double brake = BRAKE.get();
        double max = maxSpeed(chain);
        // The zone is the braking distance from top speed plus the arrive radius.
        double zone = max * max / (2 * brake) + ARRIVE.get();
        // With defaults the zone is 2.0² / 0.44 + 1.2 ≈ 10.3 blocks; halfway in, the sideways part
        // is cut by 0.15 × 0.5 = 7.5% per tick, and at the edge by nothing.
        if (dist < zone) {
            Vec3 perp = v.subtract(dir.scale(v.dot(dir)));
            v = v.subtract(perp.scale(PERP_DAMP.get() * (1.0 - dist / zone)));
        }

        // Cap the speed to what can still be braked before reaching the well.
        double allowed = Math.sqrt(2 * brake * Math.max(0, dist - ARRIVE.get() * 0.5)) + 0.1;
        // allowed is sqrt(2·brake·remaining) plus 0.1, with remaining measured to half the arrive
        // radius: at 5 blocks it is sqrt(0.44 × 4.4) + 0.1 ≈ 1.49, so the cap drops below 2.0;
        // within 0.6 blocks only 0.1 remains.
        double cap = Math.min(max, allowed);
        double speed = v.length();
        // Scaling keeps the direction and trims only the length.
        if (speed > cap) v = v.scale(cap / speed);
        return v;
    }
}
