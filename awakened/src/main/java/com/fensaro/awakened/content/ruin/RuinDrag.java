package com.fensaro.awakened.content.ruin;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.TeleportUtil;
import com.fensaro.awakened.core.TickFreeze;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * One run of dragging a caught body: holding it, carrying it, and letting it go,
 * optionally with a throw.
 *
 * <ul>
 *   <li>A caught <b>player</b> is pinned every tick: no horizontal motion and no upward
 *       motion while held.</li>
 *   <li>A caught <b>mob</b> is <b>frozen</b> through {@link TickFreeze} until it is
 *       released.</li>
 * </ul>
 *
 * {@link #letGo} undoes the freeze and can set the body moving for a throw.
 */
final class RuinDrag {
    /**
     * Set once in the constructor: only non-players are frozen, so only they are released from
     * TickFreeze in letGo.
     */
    final LivingEntity body;
    private final boolean frozen;
    /**
     * Becomes true once, in letGo; pinTick and later letGo calls check it.
     */
    private boolean released;
    /** The body's last placed feet position. */
    Vec3 at;

    private RuinDrag(LivingEntity body) {
        this.body = body;
        // Players are pinned each tick instead of frozen.
        this.frozen = !(body instanceof Player);
        this.at = body.position();
    }

    /** Grab a body straight out of whatever it is doing. */
    static RuinDrag take(LivingEntity body) {
        // Dismounted first, so later moves place the body itself rather than a rider tied to its
        // vehicle.
        if (body.isPassenger()) {
            body.stopRiding();
        }
        RuinDrag drag = new RuinDrag(body);
        // Every freeze taken here is undone exactly once, by letGo.
        if (drag.frozen) {
            TickFreeze.freeze(body);
        }
        return drag;
    }

    // ---------------------------------------------------------- viability

    boolean lost(ServerPlayer holder) {
        // Lost when dead, removed, in another level than the holder, or no longer accepted by
        // RuinStacks.
        return !body.isAlive() || body.isRemoved() || body.level() != holder.level()
                || !RuinStacks.accepts(body, holder);
    }

    // ---------------------------------------------------------- placement

    /** Where the body stands just ahead of the holder, or {@code null} when there is no
     *  such spot.
     *  <p>
     *  The floor under that point is searched from 1.1 blocks above the holder's feet.
     *  A floor higher than that blocks the spot; a floor within 1.5 blocks below the
     *  holder's feet is stood on, a lower one leaves the body at the holder's height.
     *  From there the body is lifted in quarter-block steps, up to 1.1 blocks and never
     *  above the search height, until its box fits. */
    @Nullable
    Vec3 placeAhead(ServerPlayer holder, Vec3 dir) {
        // Half of each box width plus a 0.3 gap. Two 0.6-wide boxes give 0.3 + 0.3 + 0.3 = 0.9
        // blocks from the holder's feet.
        double reach = holder.getBbWidth() * 0.5 + body.getBbWidth() * 0.5 + 0.3;
        Vec3 p = holder.position().add(dir.scale(reach));
        ServerLevel level = Dmg.serverLevel(holder);
        double top = holder.getY() + 1.1;
        BlockPos floor = RuinCracks.solidUnder(level, BlockPos.containing(p.x, top, p.z));
        double y = holder.getY();
        if (floor != null) {
            // Top of the floor's collision shape. A bottom slab at y=64 gives 64.5.
            double floorY = floor.getY() + level.getBlockState(floor)
                    .getCollisionShape(level, floor).max(Direction.Axis.Y);
            if (floorY > top) {
                return null;   // a block ahead the body cannot step onto
            }
            // Holder at y=64: a floor top at 62.5 is used, while 62.4 leaves the body at 64.
            if (floorY >= holder.getY() - 1.5) {
                y = floorY;
            }
            // A floor far below keeps the holder's height.
        }
        // Lifts tried are 0, 0.25, 0.5, 0.75 and 1.0. The 1.0E-6 keeps rounding in the summed
        // steps from dropping the last one.
        for (double lift = 0; lift <= 1.1 + 1.0E-6; lift += 0.25) {
            // A floor top at holder Y+1.0 gives top = Y+1.1, so only lift 0 is tried.
            if (y + lift > top) {
                break;   // no headroom to stand this high
            }
            Vec3 feet = new Vec3(p.x, y + lift, p.z);
            if (TeleportUtil.fits(body, feet)) {
                return feet;
            }
        }
        return null;
    }

    /** Whether two stacked solid blocks stand just in front of the body's feet. */
    boolean tallWallAhead(Vec3 dir) {
        Vec3 feet = at != null ? at : body.position();
        // Probes 0.2 past the placement gap. A 0.6-wide body checks 0.8 ahead of its feet.
        Vec3 front = feet.add(dir.scale(body.getBbWidth() * 0.5 + 0.3 + 0.2));
        // Raised 0.1 so feet sitting a hair under a block boundary still pick the feet-level
        // block, not the floor below.
        BlockPos low = BlockPos.containing(front.x, feet.y + 0.1, front.z);
        return solid(low) && solid(low.above());
    }

    /**
     * Any collision shape counts, including slabs and fences.
     */
    private boolean solid(BlockPos pos) {
        return !body.level().getBlockState(pos).getCollisionShape(body.level(), pos).isEmpty();
    }

    /** Place the body's feet at {@code feet}, stopping its motion. Players are locked to
     *  the holder and teleported; other bodies are moved directly. */
    void moveTo(ServerPlayer holder, Vec3 feet) {
        // Updated first, so wallAhead and driveInto measure from the new spot.
        at = feet;
        body.setDeltaMovement(Vec3.ZERO);
        body.resetFallDistance();   // no fall damage built up while carried
        // For a player, teleportTo sends the position to its client, which a bare setPos would
        // not.
        if (body instanceof ServerPlayer player) {
            RuinGripAbility.lockPlayer(holder, player);
            player.teleportTo(feet.x, feet.y, feet.z);
        } else {
            body.setPos(feet.x, feet.y, feet.z);
        }
    }

    /** Hold a caught player still every tick until released: locked to the holder, no
     *  horizontal motion, and only downward vertical motion kept. */
    void pinTick(ServerPlayer holder) {
        // A no-op for mobs, which are frozen instead, and after release.
        if (!(body instanceof ServerPlayer player) || released) {
            return;
        }
        RuinGripAbility.lockPlayer(holder, player);
        // Downward motion is kept and upward is dropped: y = -0.3 stays, y = 0.4 becomes 0.
        player.setDeltaMovement(0, Math.min(0.0, player.getDeltaMovement().y), 0);
        // Makes the server send the changed velocity to the player's client.
        player.hurtMarked = true;
    }

    // ---------------------------------------------------------- throw physics

    /** Push the body up to 0.4 blocks toward {@code dir} in small steps, stopping before
     *  the first spot its box does not fit. */
    void driveInto(ServerPlayer holder, Vec3 dir) {
        // If even the first step does not fit, the body stays at at, with its motion still zeroed
        // by moveTo.
        Vec3 best = at;
        // Eight steps of 0.05. The epsilon keeps summed rounding from skipping the 0.4 step.
        for (double s = 0.05; s <= 0.4 + 1.0E-6; s += 0.05) {
            // Each step is measured from at, not from the last fitting spot.
            Vec3 next = at.add(dir.scale(s));
            if (!TeleportUtil.fits(body, next)) {
                break;
            }
            best = next;
        }
        moveTo(holder, best);
    }

    /** The block in the body's way toward {@code dir}, or {@code null} with room to go. */
    @Nullable
    BlockHitResult wallAhead(Vec3 dir) {
        return wallAhead(body, at, dir);
    }

    @Nullable
    static BlockHitResult wallAhead(LivingEntity entity, Vec3 feet, Vec3 dir) {
        // The ray starts at mid-height and runs half the width plus 1.5 blocks ahead.
        Vec3 from = feet.add(0, entity.getBbHeight() * 0.5, 0);
        Vec3 to = from.add(dir.scale(entity.getBbWidth() * 0.5 + 1.5));
        // Uses collision shapes and ignores fluids.
        BlockHitResult hit = entity.level().clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        return hit.getType() == HitResult.Type.BLOCK ? hit : null;
    }

    // ---------------------------------------------------------- release

    /** Let the body go, once. Undoes the freeze; when {@code motion} is given, the body is
     *  set moving on it — the throw. */
    void letGo(@Nullable Vec3 motion) {
        if (released) {
            return;
        }
        // Marked before any side effect, so repeat calls and pinTick stop at once.
        released = true;
        if (frozen) {
            // The freeze is undone even for a dead or removed body, so none stays frozen.
            TickFreeze.release(body);
        }
        if (body.isAlive() && !body.isRemoved()) {
            if (body instanceof ServerPlayer player) {
                TeleportUtil.ejectFromWall(player);   // a caught player is never stranded in a wall
            }
            body.resetFallDistance();
            if (motion != null) {
                body.setDeltaMovement(motion);
                // Sends the throw velocity to clients.
                body.hurtMarked = true;
            }
        }
    }
}
