package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Stand-in for net.minecraft.world.level.block.TntBlock, the host's class of that name: only what the mod calls. */
public class TntBlock extends Block {
    public TntBlock(BlockBehaviour.Properties properties) { super(properties); }
}
