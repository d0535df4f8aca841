package net.minecraft.world.level.block.state;

/** Stand-in for net.minecraft.world.level.block.state.BlockState, the host's class of that name: only what the mod calls. */
public class BlockState {
}
