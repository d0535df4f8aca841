package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

/** Stand-in for net.minecraft.world.phys.shapes.CollisionContext, the host's interface of that name: only what the mod calls. */
public interface CollisionContext {
    static CollisionContext empty() { return new EntityCollisionContext(null); }
    static CollisionContext of(Entity entity) { return new EntityCollisionContext(entity); }

    default boolean isAbove(VoxelShape shape, BlockPos pos, boolean canAscend) { return false; }
    default boolean alwaysCollideWithFluid() { return false; }
}
