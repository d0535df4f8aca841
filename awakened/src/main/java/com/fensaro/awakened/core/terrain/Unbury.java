package com.fensaro.awakened.core.terrain;

import com.fensaro.awakened.core.TeleportUtil;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.BlockAttachedEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Lifts creatures out of the space a placed block is about to occupy.
 *
 * <p>Moves are planned before the world is touched; {@link Move#run()} then carries each entity to its planned spot.
 */
final class Unbury {

    /** Tolerance below the block's surface for entities already resting on top of it. */
    private static final double TOUCH = 1.0e-4;

    private Unbury() {}

    /** An entity to move and where to put it. */
    record Move(Entity entity, Vec3 to) {

        /**
         * The entity may have died between planning and running; a dead one is left where it is.
         */
        void run() {
            if (!entity.isAlive()) {
                return;
            }
            if (entity instanceof ServerPlayer player) {
                player.teleportTo(to.x, to.y, to.z);
            } else {
                entity.teleportTo(to.x, to.y, to.z);
            }
            // Only a downward vertical speed is cleared, so the lifted entity is not carried back
            // into the block. Horizontal motion and any upward speed are kept.
            Vec3 motion = entity.getDeltaMovement();
            entity.setDeltaMovement(motion.x, Math.max(0.0, motion.y), motion.z);
            // Resetting the fall distance stops the lift from counting toward fall damage when the
            // entity lands.
            entity.resetFallDistance();
        }
    }

    /**
     * Adds a move for everything inside {@code placed}'s collision bounds that sits below the block's surface. Returns
     * {@code false} if one of them has nowhere to go.
     */
    static boolean plan(ServerLevel level, BlockPos pos, BlockState placed, List<Move> moves) {
        VoxelShape shape = placed.getCollisionShape(level, pos);
        // A block with no collision shape cannot bury anything, so there is nothing to plan.
        if (shape.isEmpty()) {
            return true;
        }
        // The shape's bounds are local to the block, so they are moved to world coordinates before
        // the entity query.
        AABB solid = shape.bounds().move(pos);
        for (Entity entity : level.getEntities((Entity)null, solid, Unbury::liftable)) {
            // Feet within TOUCH of the top count as already standing on it. With a full block at
            // y=64, maxY is 65: an entity at 64.99995 stays put and one at 64.5 is lifted.
            if (entity.getY() < solid.maxY - TOUCH) {
                Vec3 to = destination(entity, new Vec3(entity.getX(), solid.maxY, entity.getZ()));
                // One entity with nowhere to go fails the whole plan. Moves added earlier in this
                // call stay in the list.
                if (to == null) {
                    return false;
                }
                moves.add(new Move(entity, to));
            }
        }
        return true;
    }

    private static boolean liftable(Entity entity) {
        // Item frames and paintings stay with their block.
        return entity.isAlive() && !entity.isSpectator() && !entity.noPhysics && !entity.isPassenger()
                && !(entity instanceof BlockAttachedEntity);
    }

    /** Where to put {@code entity}: on top of the block, a nearby safe spot, or the surface; {@code null} if nowhere works. */
    @Nullable
    private static Vec3 destination(Entity entity, Vec3 onTop) {
        // The order is: directly above in the same column, then a nearby safe spot, then the
        // surface of the entity's column. The result is null only when surfaceSpot gives null.
        if (TeleportUtil.fits(entity, onTop)) {
            return onTop;
        }
        Vec3 to = TeleportUtil.nearestSafeSpot(entity, onTop, TerrainLimits.UNBURY_SEARCH_RADIUS, TerrainLimits.UNBURY_MAX_DROP);
        return to != null ? to : TeleportUtil.surfaceSpot(entity, entity.getX(), entity.getZ());
    }
}
