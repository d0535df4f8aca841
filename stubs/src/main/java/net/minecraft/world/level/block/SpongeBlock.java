package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Stand-in for net.minecraft.world.level.block.SpongeBlock, the host's class of that name: only what the mod calls. */
public class SpongeBlock extends Block {
    public SpongeBlock(BlockBehaviour.Properties properties) { super(properties); }
}
