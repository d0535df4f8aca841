package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Stand-in for net.minecraft.world.level.block.ScaffoldingBlock, the host's class of that name: only what the mod calls. */
public class ScaffoldingBlock extends Block {
    public ScaffoldingBlock(BlockBehaviour.Properties properties) { super(properties); }
}
