package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Stand-in for net.minecraft.world.level.block.BaseRailBlock, the host's class of that name: only what the mod calls. */
public class BaseRailBlock extends Block {
    public BaseRailBlock(BlockBehaviour.Properties properties) { super(properties); }
}
