package net.minecraft.world.level.block.state.properties;

/** Stand-in for net.minecraft.world.level.block.state.properties.BlockStateProperties, the host's class of that name: only what the mod calls. */
public class BlockStateProperties {
}
