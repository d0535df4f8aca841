/*
 * Writes single blocks for terrain effects, taking them to air or putting a stored state back,
 * with one shared set of flags. live reports whether a block's chunk is ticking, using the same
 * test the scheduler applies to packed chunk positions.
 */
package com.fensaro.awakened.core.terrain;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block writes for terrain effects. Both removal and restore use the same flags: clients are
 * updated, but no neighbour updates are sent.
 */
final class TerrainWriter {
    /** Send to clients (2), skip shape updates (16), suppress drops (32); no neighbour updates. */
    private static final int QUIET = 50;

    private TerrainWriter() {}

    /** Replaces a block with air. */
    static void take(ServerLevel level, BlockPos pos) {
        // Goes through the same flags as put, so removal triggers no neighbour updates and no
        // drops.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), QUIET);
    }

    /** Puts a block back. */
    static void put(ServerLevel level, BlockPos pos, BlockState state) {
        level.setBlock(pos, state, QUIET);
    }

    /** Whether the chunk containing {@code pos} is currently block-ticking. */
    static boolean live(ServerLevel level, BlockPos pos) {
        // Block to chunk coordinates use floor division. For example, x = -1 gives chunk -1 and x
        // = 15 gives chunk 0.
        return level.shouldTickBlocksAt(ChunkPos.asLong(SectionPos.blockToSectionCoord(pos.getX()),
            SectionPos.blockToSectionCoord(pos.getZ())));
    }
}
