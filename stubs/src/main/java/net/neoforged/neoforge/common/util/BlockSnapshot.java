package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for NeoForge's BlockSnapshot: a block's state at a position, as it was before a change. */
public record BlockSnapshot(Level level, BlockPos pos, BlockState state) {
    public BlockPos getPos() { return pos; }
}
