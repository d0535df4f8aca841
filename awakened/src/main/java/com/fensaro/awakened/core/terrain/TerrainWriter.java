package com.fensaro.awakened.core.terrain;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The single terrain writer. Every block taken or placed in the world by this mod routes through here, with the
 * update flags fixed at {@link #QUIET}.
 */
final class TerrainWriter {

    /** Fixed block-update flags used for every write. */
    private static final int QUIET = 818;

    /**
     * Holds only static methods and is never instantiated.
     */
    private TerrainWriter() {}

    /** Stamp air straight over a block. */
    static void take(ServerLevel level, BlockPos pos) {
        // Replaces the block through setBlock rather than destroying it, so this call itself
        // spawns no drops.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), QUIET);
    }

    /** Put a block down. */
    static void put(ServerLevel level, BlockPos pos, BlockState state) {
        level.setBlock(pos, state, QUIET);
    }

    /** Whether the chunk holding {@code pos} is being ticked. */
    static boolean live(ServerLevel level, BlockPos pos) {
        // Block to chunk coordinate is a floor shift by 4, so x = -1 gives chunk -1 and x = 17
        // gives chunk 1.
        return level.shouldTickBlocksAt(ChunkPos.asLong(SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getZ())));
    }
}
