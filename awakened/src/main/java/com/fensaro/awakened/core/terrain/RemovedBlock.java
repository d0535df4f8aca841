package com.fensaro.awakened.core.terrain;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block taken out of the world: where it stood and the state it had.
 */
public record RemovedBlock(BlockPos pos, BlockState state) {}
