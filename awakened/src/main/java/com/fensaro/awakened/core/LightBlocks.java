package com.fensaro.awakened.core;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Places and removes single vanilla light blocks.
 *
 * <p>Placement never replaces an existing block; a spot that is not air is simply not lit.
 */
public final class LightBlocks {

    private LightBlocks() {}

    /** Lights {@code pos} only if it is air. */
    public static boolean placeInAir(ServerLevel level, BlockPos pos) {
        // Returns false without placing when the spot is occupied, so nothing existing is
        // overwritten.
        if (!level.getBlockState(pos).isAir()) return false;
        return level.setBlockAndUpdate(pos, Blocks.LIGHT.defaultBlockState());
    }

    /** Removes a light block at {@code pos}, leaving water if it was waterlogged, otherwise air. */
    public static void remove(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Anything other than a light block is left alone, even if it now stands where a light was
        // placed.
        if (!state.is(Blocks.LIGHT)) return;
        // A waterlogged light leaves its water behind instead of air.
        level.setBlockAndUpdate(pos, state.getValue(LightBlock.WATERLOGGED)
                ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState());
    }
}
