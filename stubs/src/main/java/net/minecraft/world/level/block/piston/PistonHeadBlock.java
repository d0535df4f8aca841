package net.minecraft.world.level.block.piston;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Stand-in for net.minecraft.world.level.block.piston.PistonHeadBlock, the host's class of that name: only what the mod calls. */
public class PistonHeadBlock extends Block {
    public PistonHeadBlock(BlockBehaviour.Properties properties) { super(properties); }
}
