package com.fensaro.awakened.content.velocity;

import com.fensaro.awakened.core.data.VelocityVisual;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Locomotion feel — <b>downstep</b>.
 *
 * <p>Vanilla has <i>step-up</i> but no <i>step-down</i>: a fast runner leaving a small
 * ledge flies off it instead of following the terrain. On the tick a qualifying runner
 * goes from grounded to airborne, this sweeps downward by a gear-dependent reach and, if
 * ground is found within it, snaps the runner onto it. Grounded state is remembered per
 * player across ticks, separately for client and server.
 */
public final class Downstep {

    /** Blocks of ledge we'll drop, by gear. */
    private static final double[] REACH_BY_GEAR = {0, 1.0, 1.5, 2.0, 2.5, 3.0};

    /** Below this drop it is contact noise, not a step — leave it alone. */
    private static final double MIN_DROP = 0.0001;

    /** A drop at (or within this of) the full reach means nothing was hit: a cliff. */
    private static final double REACH_EPSILON = 1.0e-6;

    /**
     * There is one set per side because client and server tick the same player separately. Sharing
     * a set would let one side overwrite the other's grounded state.
     */
    private static final Set<UUID> GROUNDED_CLIENT = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> GROUNDED_SERVER = ConcurrentHashMap.newKeySet();

    private Downstep() {
    }

    /**
     * Returns {@code true} if it snapped the runner down a ledge this tick.
     */
    public static boolean stepDown(Player runner) {
        Set<UUID> grounded = memory(runner);
        UUID id = runner.getUUID();
        boolean wasGrounded = grounded.contains(id);

        // Only the transition tick can snap: grounded last tick and airborne now. The cheap checks
        // run first, so the collision sweep only runs on that tick.
        boolean snapped = !runner.onGround() && wasGrounded
                && qualifies(runner) && snapDown(runner);

        // Remember the post-snap state for the next tick.
        if (runner.onGround()) {
            grounded.add(id);
        } else {
            grounded.remove(id);
        }
        return snapped;
    }

    /** Drop a player from both sides' memory. */
    public static void forget(UUID id) {
        GROUNDED_CLIENT.remove(id);
        GROUNDED_SERVER.remove(id);
    }

    /** Wipe both sides' memory. */
    public static void clearAll() {
        GROUNDED_CLIENT.clear();
        GROUNDED_SERVER.clear();
    }

    /** The grounded set for the side this runner's level is on. */
    private static Set<UUID> memory(Player runner) {
        return runner.level().isClientSide() ? GROUNDED_CLIENT : GROUNDED_SERVER;
    }

    /** "This pawn is fast enough that walking off a ledge becomes real airtime." */
    private static boolean qualifies(Player runner) {
        if (runner.isPassenger() || runner.getAbilities().flying
                || runner.isInWater() || runner.isInLava()
                || runner.onClimbable() || runner.isFallFlying()) {
            return false;
        }
        if (runner.isShiftKeyDown()) {
            return false; // sneak is the vanilla "don't fall off edges" override
        }
        VelocityVisual v = VelocityVisualState.of(runner);
        // Gear 0 has a reach of 0, and this check excludes it.
        if (!v.overdrive() || !runner.isSprinting() || v.gear() < 1) {
            return false;
        }
        // Intentionally airborne modes manage their own descent.
        return !v.phasing() && !v.tunnelling();
    }

    /**
     * Snap the pawn down onto the ledge below, if there is one within reach.
     */
    private static boolean snapDown(Player runner) {
        Vec3 v = runner.getDeltaMovement();
        if (v.y > 0) {
            // A jump leaves the ground with positive y, so jumps are never snapped.
            return false; // moving up — not a walk-off
        }
        double reach = reachOf(runner);
        // Sweep the ledge with the entity the way vanilla's collision does.
        Level level = runner.level();
        AABB box = runner.getBoundingBox();
        // This returns the downward move clipped by collisions. With a reach of 2.0 and ground 1
        // block below, found.y is -1 and the drop is 1.
        Vec3 found = Entity.collideBoundingBox(runner, new Vec3(0, -reach, 0), box,
                level, List.of());
        double drop = -found.y;
        // Over the full reach is cliff/open air — vanilla gravity owns that.
        if (drop >= reach - REACH_EPSILON) {
            return false;
        }
        if (drop <= MIN_DROP) {
            return false; // already flush — nothing to settle
        }
        runner.setPos(runner.getX(), runner.getY() - drop, runner.getZ());
        // Vertical speed is zeroed so gravity built up while airborne is discarded, and horizontal
        // speed is kept so the run continues.
        runner.setDeltaMovement(v.x, 0, v.z);
        runner.setOnGround(true);
        runner.resetFallDistance();
        return true;
    }

    private static double reachOf(Player runner) {
        // Gear is clamped to 0..5. Gear 7 uses a reach of 3.0 and a negative gear uses 0.
        int gear = Math.max(0, Math.min(REACH_BY_GEAR.length - 1, VelocityVisualState.of(runner).gear()));
        return REACH_BY_GEAR[gear];
    }
}
