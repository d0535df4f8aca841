package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Stand-in for net.minecraft.world.level.block.ObserverBlock, the host's class of that name: only what the mod calls. */
public class ObserverBlock extends Block {
    public ObserverBlock(BlockBehaviour.Properties properties) { super(properties); }
}
