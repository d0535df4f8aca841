package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Stand-in for net.minecraft.world.level.block.CarvedPumpkinBlock, the host's class of that name: only what the mod calls. */
public class CarvedPumpkinBlock extends Block {
    public CarvedPumpkinBlock(BlockBehaviour.Properties properties) { super(properties); }
}
