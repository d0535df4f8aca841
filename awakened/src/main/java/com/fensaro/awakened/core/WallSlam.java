/*
 * Watches bodies that a caster has pushed and reports each one at most once, when it meets a wall
 * within its window of ticks. track records a body with its flattened push direction. The caster's
 * tick must be called every tick to count down windows, drop dead, removed or other-dimension
 * bodies, and fire the callback. clear forgets all of a caster's bodies. State is kept per
 * instance, so each instance has its own window length and reach.
 */
package com.fensaro.awakened.core;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Shared "throw to the wall" detection. Bodies pushed by a caster are watched for a number of ticks and reported
 * once they reach a wall.
 */
public final class WallSlam {

    /**
     * Called when a watched body reaches a wall, with the wall point.
     */
    public interface Landed {
        void slam(ServerPlayer caster, LivingEntity body, Vec3 point);
    }

    /**
     * One watched body: its normalised horizontal push direction and the ticks it has left.
     */
    private static final class Flung {
        final LivingEntity body;
        final Vec3 dir;
        int left;

        Flung(LivingEntity body, Vec3 dir, int left) {
            this.body = body;
            this.dir = dir;
            this.left = left;
        }
    }

    /**
     * Keyed by caster UUID, then by body entity id; the inner LinkedHashMap keeps the order in
     * which bodies were tracked.
     */
    private final Map<UUID, Map<Integer, Flung>> watchedByCaster = new HashMap<>();
    private final int windowTicks;
    private final double reach;

    public WallSlam(int windowTicks, double reach) {
        this.windowTicks = windowTicks;
        this.reach = reach;
    }

    public void track(ServerPlayer caster, LivingEntity body, Vec3 dir) {
        // Vertical push is dropped, so a push straight up or down has no direction and is ignored.
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        if (flat.lengthSqr() < 1.0E-6) {
            return;
        }
        // Tracking the same body again replaces its entry and restarts its window.
        watchedByCaster.computeIfAbsent(caster.getUUID(), id -> new LinkedHashMap<>())
                .put(body.getId(), new Flung(body, flat.normalize(), windowTicks));
    }

    public void tick(ServerPlayer caster, Landed landed) {
        Map<Integer, Flung> bodies = watchedByCaster.get(caster.getUUID());
        if (bodies == null) {
            return;
        }
        var it = bodies.values().iterator();
        while (it.hasNext()) {
            Flung body = it.next();
            // Post-decrement: with windowTicks 3, the ticks with 3, 2 and 1 left are checked and
            // the fourth tick removes the body. The decrement only happens if the earlier checks
            // pass.
            if (!body.body.isAlive() || body.body.isRemoved() || body.body.level() != caster.level()
                    || body.left-- <= 0) {
                it.remove();
                continue;
            }

            Vec3 slam = wall(body);
            if (slam != null) {
                // Removed before the callback, so each body is reported once.
                it.remove();
                landed.slam(caster, body.body, slam);
            }
        }
        if (bodies.isEmpty()) {
            // Empty caster entries are dropped, so the map only holds casters with bodies in
            // flight.
            watchedByCaster.remove(caster.getUUID());
        }
    }

    public void clear(ServerPlayer caster) {
        watchedByCaster.remove(caster.getUUID());
    }

    /** The wall point ahead of the body along its push direction, its motion, or its current collision. */
    private @Nullable Vec3 wall(Flung body) {
        // The push direction is tried first.
        Vec3 hit = AimUtil.wallWithin(body.body, body.dir, reach);
        if (hit != null) {
            return hit;
        }

        Vec3 moved = body.body.getDeltaMovement();
        if (body.body instanceof Player) {
            // Players are traced along their current motion, if its horizontal speed is above 0.01
            // blocks per tick (1e-4 squared).
            return moved.horizontalDistanceSqr() > 1.0E-4
                    ? AimUtil.wallWithin(body.body, moved, reach) : null;
        }

        // Other bodies fall back to their horizontal-collision flag, reporting a point at half
        // their height.
        return body.body.horizontalCollision
                ? body.body.position().add(0, body.body.getBbHeight() * 0.5, 0)
                : null;
    }
}
