package com.fensaro.awakened.core.terrain;

import net.minecraft.core.BlockPos;

/**
 * Column keys: a position packed with its Y set to zero, so every block of a column
 * shares one key.
 */
final class TerrainColumns {
    private TerrainColumns() {}

    static long key(BlockPos pos) {
        // Y is zero so every height shares one key; atY gives back a cell of the column.
        return BlockPos.asLong(pos.getX(), 0, pos.getZ());
    }

    static long key(long packedPos) {
        return BlockPos.asLong(BlockPos.getX(packedPos), 0, BlockPos.getZ(packedPos));
    }
}
