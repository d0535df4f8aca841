package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Stand-in for net.minecraft.world.level.block.RedStoneWireBlock, the host's class of that name: only what the mod calls. */
public class RedStoneWireBlock extends Block {
    public RedStoneWireBlock(BlockBehaviour.Properties properties) { super(properties); }
}
