package net.minecraft.world.level.block;

/** Stand-in for net.minecraft.world.level.block.RenderShape, the host's enum of that name: only what the mod calls. */
public enum RenderShape { INVISIBLE, MODEL }
