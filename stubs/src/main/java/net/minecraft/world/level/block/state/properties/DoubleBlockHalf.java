package net.minecraft.world.level.block.state.properties;

/** Stand-in for net.minecraft.world.level.block.state.properties.DoubleBlockHalf, the host's enum of that name: only what the mod calls. */
public enum DoubleBlockHalf { UPPER, LOWER }
