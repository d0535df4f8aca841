package com.fensaro.awakened.core.terrain;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.decoration.BlockAttachedEntity;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.phys.AABB;

/** The blocks that block-attached entities in an area rest on. */
final class HangingSupports {
    private static final double REACH = 1.0;
    /** Shrinks the moved box slightly so blocks it only touches at a face don't count. */
    private static final double EDGE = 1.0e-7;

    private HangingSupports() {
    }

    /**
     * Packed positions of every block-attached entity near {@code area}, plus, for hanging
     * entities, the block behind them and every block their box covers once moved half a block
     * back into the wall.
     */
    static LongSet in(ServerLevel level, AABB area) {
        var supports = new LongOpenHashSet();
        for (var attached : level.getEntitiesOfClass(BlockAttachedEntity.class, area.inflate(REACH))) {
            supports.add(attached.getPos().asLong());
            if (attached instanceof HangingEntity hanging) {
                var facing = hanging.getDirection();
                supports.add(attached.getPos().relative(facing.getOpposite()).asLong());
                // Move the box half a block back into the wall it hangs on.
                var wall = hanging.getBoundingBox()
                        .move(facing.getStepX() * -0.5, facing.getStepY() * -0.5, facing.getStepZ() * -0.5)
                        .deflate(EDGE);
                BlockPos.betweenClosedStream(wall).forEach(pos -> supports.add(pos.asLong()));
            }
        }
        return supports;
    }
}
