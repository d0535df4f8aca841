package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for net.minecraft.client.color.block.BlockColors: no block is tinted, so every tint is white. */
public class BlockColors {
    public int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex) { return -1; }
}
