package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Lab;

import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The well's targeting and flight arithmetic, as pure functions of the
 * player and world state they are given.
 */
public final class GravityWellMotion {
    /** Id of the gravity attribute modifier carried during well flight. */
    public static final Identifier GRAVITY_ID = AwId.of("graviton_well_gravity");

    /** How far the well may be aimed. */
    public static final Lab.Value RANGE =
            Lab.SERVER.def("graviton.well.range", 50, 10, 120, 1);
    /** Gravity during well flight (blocks/tick²). */
    public static final Lab.Value GRAVITY =
            Lab.SERVER.def("graviton.well.gravity", 0.03, 0.005, 0.07, 0.005);
    /** Well lifetime in ticks. */
    public static final Lab.Value LIFE =
            Lab.SERVER.def("graviton.well.life_ticks", 60, 20, 200, 1);

    /**
     * Added to the velocity each tick, along the aim direction.
     */
    public static final Lab.Value PULL =
            Lab.CLIENT.def("graviton.well.pull", 0.13, 0.02, 0.4, 0.01);
    public static final Lab.Value MAX_SPEED =
            Lab.CLIENT.def("graviton.well.max_speed", 2.0, 0.5, 4.0, 0.05);
    public static final Lab.Value CHAIN_BONUS =
            Lab.CLIENT.def("graviton.well.chain_bonus", 0.25, 0, 1, 0.05);
    /**
     * With the defaults, chain 5 gives a max speed of 2.0 + 0.25 × 3 = 2.75.
     */
    public static final Lab.Value CHAIN_CAP =
            Lab.CLIENT.def("graviton.well.chain_cap", 3, 0, 8, 1);
    /** Deceleration (blocks/tick²) the speed cap is computed against. */
    public static final Lab.Value BRAKE =
            Lab.CLIENT.def("graviton.well.brake", 0.22, 0.05, 0.8, 0.01);
    /** Distance from the aim point within which the caster counts as arrived. */
    public static final Lab.Value ARRIVE =
            Lab.CLIENT.def("graviton.well.arrive", 1.2, 0.3, 4.0, 0.1);
    /** Height above the well the pull aims for, per block of remaining distance. */
    public static final Lab.Value ARC =
            Lab.CLIENT.def("graviton.well.arc", 0.12, 0.0, 0.5, 0.01);
    /** How much of the carried velocity survives per tick. */
    public static final Lab.Value KEEP =
            Lab.CLIENT.def("graviton.well.keep", 0.99, 0.90, 1.0, 0.005);
    /**
     * How much of the velocity perpendicular to the well direction is
     * removed per tick inside the braking zone, growing towards the well.
     */
    public static final Lab.Value PERP_DAMP =
            Lab.CLIENT.def("graviton.well.perp_damp", 0.15, 0.0, 0.6, 0.01);
    /** Lift above a floor well's mouth. */
    public static final Lab.Value HOP =
            Lab.CLIENT.def("graviton.well.hop", 0.45, 0.0, 1.0, 0.05);

    /**
     * Fraction of the remaining offset to the aim point applied as velocity
     * per tick once arrived.
     */
    public static final Lab.Value HOVER =
            Lab.CLIENT.def("graviton.well.hover_spring", 0.3, 0.05, 1.0, 0.05);

    /** Vanilla's per-tick motion factors. */
    private static final double AIR_FRICTION = 0.91;

    /**
     * Used to divide out vanilla's damping, so step works on the velocity before that damping.
     */
    private static final double AIR_DRAG = 0.98;
    private static final double WATER_DRAG = 0.8;

    /** Offset off a wall, so the body ends up beside the well rather than in the wall. */
    public static final double WALL_OFF = 0.45;

    /** About a player's height. */
    public static final double BODY_HEIGHT = 1.85;

    private GravityWellMotion() {
    }

    // ==================================================================
    // Targeting
    // ==================================================================

    /**
     * Where the well would open: a point off a struck surface or entity, or
     * open air at the end of the range.
     */
    public record Target(Vec3 point, Direction face, boolean surface) {
    }

    /** The target the player is currently looking at. */
    public static Optional<Target> target(Player body) {
        Level level = body.level();
        double range = RANGE.get();
        Vec3 eye = body.getEyePosition();
        Vec3 end = eye.add(body.getLookAngle().scale(range));

        BlockHitResult block = level.clip(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, body));
        // The entity sweep ends at the block hit, so entities behind a block are not picked.
        Vec3 limit = block.getType() == HitResult.Type.MISS ? end : block.getLocation();

        // The nearest pickable entity along the look segment, up to the block
        // hit, takes the well.
        Entity hitEntity = null;
        double best = Double.MAX_VALUE;
        // Boxes near the segment count too; each box is also grown by its pick radius plus 0.3.
        AABB sweep = new AABB(eye, limit).inflate(1.0);
        for (Entity e : level.getEntities(body, sweep, candidate ->
                candidate.isPickable() && !candidate.isSpectator() && candidate != body.getVehicle())) {
            var clip = e.getBoundingBox().inflate(e.getPickRadius() + 0.3).clip(eye, limit);
            if (clip.isPresent()) {
                double d = eye.distanceToSqr(clip.get());
                if (d < best) {
                    best = d;
                    hitEntity = e;
                }
            }
        }
        if (hitEntity != null) {
            // Horizontal direction from the entity back to the eye; it is zero when the eye is
            // straight above, and then the point is the entity's own position.
            Vec3 back = eye.subtract(hitEntity.position()).multiply(1, 0, 1);
            back = back.lengthSqr() < 1e-6 ? Vec3.ZERO : back.normalize();
            // Placed half the width plus 0.6 towards the caster; a width of 0.6 gives 0.9 blocks.
            Vec3 at = hitEntity.position().add(back.scale(hitEntity.getBbWidth() / 2 + 0.6));
            // Counts as a surface only while the entity is on the ground.
            return Optional.of(new Target(at, Direction.UP, hitEntity.onGround()));
        }

        if (block.getType() == HitResult.Type.MISS) {
            // Open air: the well hangs at the end of the range.
            return Optional.of(new Target(end.subtract(0, body.getEyeHeight(), 0), Direction.UP, false));
        }

        Direction face = block.getDirection();
        Vec3 hit = block.getLocation();
        Vec3 vec;
        vec = switch (face) {
            // Feet just above the struck top.
            case UP -> hit.add(0, 0.02, 0);
            // Feet a body height below the ceiling, so the head reaches the struck face.
            case DOWN -> hit.subtract(0, BODY_HEIGHT, 0);
            // Out from the wall by WALL_OFF and 0.9 down from the hit point.
            default -> hit.add(
                    face.getStepX() * WALL_OFF, -0.9, face.getStepZ() * WALL_OFF);
        };
        Vec3 point = vec;
        return Optional.of(new Target(point, face, true));
    }

    // ==================================================================
    // Flight
    // ==================================================================

    /** Whether the well's gravity modifier is on this body. */
    public static boolean serverLive(LivingEntity body) {
        // Null when the entity has no gravity attribute; that counts as not live.
        AttributeInstance gravity = body.getAttribute(Attributes.GRAVITY);
        return gravity != null && gravity.hasModifier(GRAVITY_ID);
    }

    /**
     * The fastest the well carries a body: the base speed plus a bonus per
     * chained well, up to the chain cap.
     */
    public static double maxSpeed(int chain) {
        return MAX_SPEED.get() + CHAIN_BONUS.get() * Math.min(chain, CHAIN_CAP.getI());
    }

    /** Within {@link #ARRIVE} of the aim point. */
    public static boolean arrived(Vec3 feet, Vec3 well) {
        return feet.distanceTo(well) < ARRIVE.get();
    }

    /**
     * One tick of well flight: the new velocity from the current position and
     * velocity. Once arrived the body is sprung towards the point; otherwise
     * it is pulled towards it, with the speed capped so it can still brake at
     * {@link #BRAKE} before the arrival radius.
     */
    public static Vec3 step(Vec3 feet, Vec3 v, Vec3 well, boolean onGround, boolean inWater, boolean arrived, int chain) {
        Vec3 d = well.subtract(feet);
        double dist = d.length();
        // Spring: an offset of 0.5 with HOVER 0.3 gives 0.15 per tick. The dist guard also keeps
        // the division and normalize below away from zero.
        if (arrived || dist < 1e-4) {
            return d.scale(HOVER.get());
        }

        // 1.25 is 1 / WATER_DRAG. On the ground nothing is undone.
        if (inWater) v = v.scale(1.25);                      // water drag, undone
        else if (!onGround) v = new Vec3(v.x / AIR_FRICTION, v.y / AIR_DRAG, v.z / AIR_FRICTION);
        v = v.scale(KEEP.get());

        // The aim is raised by ARC per block of distance: at 20 blocks it sits 2.4 above the well.
        Vec3 aim = well.add(0, ARC.get() * dist, 0).subtract(feet).normalize();
        v = v.add(aim.scale(PULL.get()));

        // Inside the braking zone, damp the velocity perpendicular to the
        // well direction, more strongly the closer the body is.
        Vec3 dir = d.scale(1 / dist);
        double brake = BRAKE.get();
        double max = maxSpeed(chain);
        // Stopping distance v²/(2a) plus ARRIVE; with the defaults, 4 / 0.44 + 1.2 ≈ 10.3 blocks.
        double zone = max * max / (2 * brake) + ARRIVE.get();
        if (dist < zone) {
            Vec3 perp = v.subtract(dir.scale(v.dot(dir)));
            v = v.subtract(perp.scale(PERP_DAMP.get() * (1 - dist / zone)));
        }

        // Cap the speed at what can still be braked over the remaining distance.
        double allowed = Math.sqrt(2 * brake * Math.max(0, dist - ARRIVE.get() * 0.5)) + 0.1;
        double cap = Math.min(max, allowed);
        double speed = v.length();
        // Scaling keeps the direction and only shortens the vector.
        if (speed > cap) v = v.scale(cap / speed);
        return v;
    }
}
