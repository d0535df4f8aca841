package com.fensaro.awakened.content.brawler;

import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Harm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Tracks launched targets through their arc: rising, apex, one bounce, hanging and landing. While a
 * target hangs its gravity is reduced by a transient attribute modifier, removed again when the hang
 * ends. State is keyed by {@linkplain LivingEntity#getId entity id}.
 */
public final class MarkHang {

    /** Where the target is in its arc, as reported by {@link #step}. */
    public enum Step {
        NONE, // not in a hang
        RISING, // still moving up
        APEX, // stopped rising; vertical motion zeroed
        CEILING, // hit a ceiling while rising
        BOUNCE, // touched ground once and was re-launched lower
        HANGING, // falling, not yet landed
        LANDED // landed, timed out, died or was removed
    }

    /** Transient gravity modifier: ×0.25 of normal gravity while hanging. */
    private static final Identifier HANG_GRAVITY_ID = AwId.of("brawler_hang_gravity");

    /** The live hangs, keyed by entity id. */
    private static final Map<Integer, Hang> HANGS = new ConcurrentHashMap<>();

    private MarkHang() {}

    /**
     * One per tracked entity; height and fromY describe the current rising leg and are reset by
     * the bounce.
     */
    private static final class Hang {
        final LivingEntity target;
        double height; // target height for the current rising leg — shrinks on the bounce
        double fromY; // start Y of the current rising leg
        boolean rising = true;
        boolean bounced;
        int airTicks;

        Hang(LivingEntity target, double height) {
            this.target = target;
            this.height = height;
            this.fromY = target.getY();
        }
    }

    // -------------------------------------------------------------- launching

    /**
     * Launches {@code target} upward towards {@code height} with a small forward push along the player's
     * look, applies hang gravity and registers the hang, replacing any previous one.
     */
    public static void launch(ServerPlayer player, LivingEntity target, double height) {
        Vec3 look = player.getLookAngle();
        // Horizontal push is 0.15 of the look vector's x and z; vertical speed comes from the
        // wanted height.
        Harm.setMotion(player, target, look.x * 0.15, BrawlerTuning.launchSpeedFor(height), look.z * 0.15);
        // Clears fall distance gathered before the launch so the landing doesn't count it.
        target.resetFallDistance();
        applyGravity(target);
        // Replaces any earlier hang for this id, restarting air ticks and the one bounce;
        // applyGravity already swapped the modifier, so it doesn't stack.
        HANGS.put(target.getId(), new Hang(target, height));
    }

    public static boolean hanging(LivingEntity target) {
        return HANGS.containsKey(target.getId());
    }

    /** Ticks spent in the current hang, or {@code -1} if the target isn't in one. */
    public static int airTicks(LivingEntity target) {
        Hang hang = HANGS.get(target.getId());
        // A fresh hang reads 0 until its first step, so -1 is the only not-hanging value.
        return hang == null ? -1 : hang.airTicks;
    }

    /** Whether a hanging target is still on its rising leg. */
    public static boolean rising(LivingEntity target) {
        Hang hang = HANGS.get(target.getId());
        return hang != null && hang.rising;
    }

    // ------------------------------------------------------------ arc

    /**
     * Advances the target's hang by one tick and reports its step. Call server-side once per tick.
     * A dead or removed target ends the hang; more than 60 air ticks reports {@link Step#LANDED}.
     */
    public static Step step(LivingEntity target) {
        Hang hang = HANGS.get(target.getId());
        if (hang == null) {
            return Step.NONE;
        }
        // This LANDED ends the hang and restores gravity; the other LANDED results leave it
        // tracked.
        if (!target.isAlive() || target.isRemoved()) {
            end(target);
            return Step.LANDED;
        }
        hang.airTicks++;
        target.resetFallDistance(); // the hang must not build up fall damage
        // airTicks is never reset, so the 60-tick cap covers rise, bounce and fall together; the
        // hang and its reduced gravity stay until end is called.
        if (hang.airTicks > 60) {
            return Step.LANDED;
        }
        if (hang.rising) {
            // Vertical collision while off the ground means the head hit something; the first air
            // tick is not checked.
            if (hang.airTicks >= 2 && target.verticalCollision && !target.onGround()) {
                hang.rising = false;
                return Step.CEILING;
            }
            // The rising leg ends at the target height, once upward speed dies off, or after 16 ticks.
            if (!(target.getY() - hang.fromY >= hang.height) && !(target.getDeltaMovement().y <= 0.02)
                    && hang.airTicks < 16) {
                return Step.RISING;
            }
            // Reached once Y - fromY >= height (height 3 from Y 64 ends at 67), vertical speed <=
            // 0.02, or airTicks reaches 16.
            hang.rising = false;
            Vec3 v = target.getDeltaMovement();
            target.setDeltaMovement(v.x, 0.0, v.z);
            // hurtMarked makes the server send the changed velocity to clients.
            target.hurtMarked = true;
            return Step.APEX;
        }
        if (target.onGround()) {
            // A second touchdown reports LANDED without ending the hang.
            if (hang.bounced) {
                return Step.LANDED;
            }
            // First touchdown: one lower re-launch.
            hang.bounced = true;
            // The bounce aims at 35% of the launch height, e.g. 4.0 blocks becomes 1.4.
            hang.height *= 0.35;
            // The new leg's height is measured from where the target touched down.
            hang.fromY = target.getY();
            hang.rising = true;
            target.setDeltaMovement(target.getDeltaMovement().x, BrawlerTuning.launchSpeedFor(hang.height), target.getDeltaMovement().z);
            target.hurtMarked = true;
            target.resetFallDistance();
            return Step.BOUNCE;
        }
        return Step.HANGING;
    }

    /** Ends a hang and restores the target's gravity. Does nothing if the target isn't hanging. */
    public static void end(LivingEntity target) {
        // remove returns null when nothing was tracked, so ending twice leaves gravity alone.
        if (HANGS.remove(target.getId()) != null) {
            removeGravity(target);
        }
    }

    private static void applyGravity(LivingEntity target) {
        AttributeInstance gravity = target.getAttribute(Attributes.GRAVITY);
        // Entities without a gravity attribute still get tracked, just without the slower fall.
        if (gravity == null) { return; }
        gravity.removeModifier(HANG_GRAVITY_ID); // avoid stacking on a re-launch
        // ADD_MULTIPLIED_TOTAL scales the final value by 1 - 0.75, e.g. 0.08 gravity becomes 0.02.
        gravity.addTransientModifier(new AttributeModifier(
                HANG_GRAVITY_ID, -0.75, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private static void removeGravity(LivingEntity target) {
        AttributeInstance gravity = target.getAttribute(Attributes.GRAVITY);
        if (gravity != null) {
            gravity.removeModifier(HANG_GRAVITY_ID);
        }
    }

    // ----------------------------------------------------------- surroundings (server)

    /** Whether a colliding block lies within {@code dist} above the top of the target's bounding box.
     *  Server-side only; false elsewhere. */
    public static boolean ceilingWithin(LivingEntity target, double dist) {
        if (!(target.level() instanceof ServerLevel level)) { return false; }
        Vec3 top = target.position().add(0, target.getBbHeight() + 0.05, 0);
        Vec3 end = top.add(0, dist, 0);
        HitResult hit = level.clip(new ClipContext(top, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, target));
        if (hit.getType() != HitResult.Type.BLOCK) { return false; }
        // Confirm the block just past the contact point actually has a collision shape.
        BlockPos pos = BlockPos.containing(hit.getLocation().add(0, 0.05, 0));
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /** The hit point of a wall within {@code dist} along the horizontal part of {@code dir}, cast from the
     *  centre of the target's bounding box, or null. Only side faces count. Server-side only. */
    @Nullable
    public static Vec3 wallWithin(LivingEntity target, Vec3 dir, double dist) {
        if (!(target.level() instanceof ServerLevel level)) { return null; }
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // A vertical or zero dir has no horizontal heading to cast along.
        if (flat.lengthSqr() < 1.0E-6) { return null; }
        Vec3 from = target.position().add(0, target.getBbHeight() * 0.5, 0);
        // Half the box width is added so dist counts from the box side; width 0.6 and dist 1 give
        // a 1.3 cast from the centre.
        Vec3 to = from.add(flat.normalize().scale(dist + target.getBbWidth() * 0.5));
        BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, target));
        // A hit on a top or bottom face is not a wall.
        return hit.getType() == HitResult.Type.BLOCK && hit.getDirection().getAxis().isHorizontal() ? hit.getLocation() : null;
    }

    /** The direction towards the nearest wall within {@code dist}: {@code preferred} (flattened) is probed
     *  first, then the four cardinals, and the closest hit wins. Null on miss. */
    @Nullable
    public static Vec3 nearestWall(LivingEntity target, double dist, @Nullable Vec3 preferred) {
        Vec3 best = null;
        double bestDist = Double.MAX_VALUE;
        List<Vec3> dirs = new ArrayList<>(5);
        if (preferred != null) {
            Vec3 flat = new Vec3(preferred.x, 0, preferred.z);
            if (flat.lengthSqr() > 1.0E-6) { dirs.add(flat.normalize()); }
        }
        dirs.add(new Vec3(1, 0, 0));
        dirs.add(new Vec3(-1, 0, 0));
        dirs.add(new Vec3(0, 0, 1));
        dirs.add(new Vec3(0, 0, -1));
        // Strict < keeps the earlier direction on a tie, so preferred wins ties.
        for (Vec3 dir : dirs) {
            Vec3 hit = wallWithin(target, dir, dist);
            if (hit == null) { continue; }
            // Distance is taken from the feet position, while the cast starts at mid-height; the
            // direction, not the hit point, is kept.
            double d = hit.distanceTo(target.position());
            if (d < bestDist) {
                bestDist = d;
                best = dir;
            }
        }
        return best;
    }

    /** Drops hangs whose target died or was removed, restoring their gravity. */
    public static void sweep(MinecraftServer server) {
        // ConcurrentHashMap iterators support remove and tolerate concurrent changes.
        Iterator<Map.Entry<Integer, Hang>> it = HANGS.entrySet().iterator();
        while (it.hasNext()) {
            LivingEntity target = it.next().getValue().target;
            if (!target.isAlive() || target.isRemoved()) {
                it.remove();
                removeGravity(target);
            }
        }
    }

    /** Ends every hang and restores gravity on all tracked targets. */
    public static void clearAll() {
        for (Hang hang : HANGS.values()) {
            removeGravity(hang.target);
        }
        HANGS.clear();
    }
}
