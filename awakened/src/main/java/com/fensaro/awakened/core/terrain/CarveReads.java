package com.fensaro.awakened.core.terrain;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Cached block reads and protection checks for one level and actor, so each position is read
 * from the world at most once.
 */
public final class CarveReads {
    final ServerLevel level;
    @Nullable
    final ServerPlayer actor;
    private final Long2ObjectOpenHashMap<BlockState> states = new Long2ObjectOpenHashMap<>();
    private final TerrainProtection protection;

    CarveReads(ServerLevel level, @Nullable ServerPlayer actor) {
        this.level = level;
        this.actor = actor;
        this.protection = new TerrainProtection(level, actor);
    }

    boolean isFor(ServerLevel level, @Nullable ServerPlayer actor) {
        return this.level == level && this.actor == actor;
    }

    /** Records the state to answer for a position instead of reading the world. */
    public void note(BlockPos pos, BlockState state) {
        states.put(pos.asLong(), state);
    }

    /** The world's block at a position, read at most once. */
    public BlockState state(BlockPos pos) {
        var packed = pos.asLong();
        var state = states.get(packed);
        if (state == null) {
            state = level.getBlockState(pos);
            states.put(packed, state);
        }
        return state;
    }

    /** Whether the protection rules allow a carve to take the block at a position. */
    public boolean allows(BlockPos top) {
        return protection.allows(top, state(top));
    }
}
