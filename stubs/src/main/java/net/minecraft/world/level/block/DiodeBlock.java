package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Stand-in for net.minecraft.world.level.block.DiodeBlock, the host's class of that name: only what the mod calls. */
public class DiodeBlock extends Block {
    public DiodeBlock(BlockBehaviour.Properties properties) { super(properties); }
}
