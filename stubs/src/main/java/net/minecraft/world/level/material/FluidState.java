package net.minecraft.world.level.material;

/** Stand-in for net.minecraft.world.level.material.FluidState, the host's class of that name: only what the mod calls. */
public class FluidState {
}
