package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Stand-in for net.minecraft.world.level.block.WetSpongeBlock, the host's class of that name: only what the mod calls. */
public class WetSpongeBlock extends Block {
    public WetSpongeBlock(BlockBehaviour.Properties properties) { super(properties); }
}
