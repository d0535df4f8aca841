package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Stand-in for net.minecraft.world.level.block.TripWireBlock, the host's class of that name: only what the mod calls. */
public class TripWireBlock extends Block {
    public TripWireBlock(BlockBehaviour.Properties properties) { super(properties); }
}
