package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for net.minecraft.world.level.block.FallingBlock, the host's class of that name: only what the mod calls. */
public class FallingBlock extends Block {
    public FallingBlock(BlockBehaviour.Properties properties) { super(properties); }

    public static boolean isFree(BlockState state) { return state.isAir() || !state.getFluidState().isEmpty(); }
}
