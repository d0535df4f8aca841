package net.minecraft.world.level.block.piston;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Stand-in for net.minecraft.world.level.block.piston.PistonBaseBlock, the host's class of that name: only what the mod calls. */
public class PistonBaseBlock extends Block {
    public PistonBaseBlock(BlockBehaviour.Properties properties) { super(properties); }
}
