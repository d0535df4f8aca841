package net.minecraft.world.level.block.state.properties;

/** Stand-in for net.minecraft.world.level.block.state.properties.DoubleBlockHalf, the host's class of that name: only what the mod calls. */
public class DoubleBlockHalf {
}
