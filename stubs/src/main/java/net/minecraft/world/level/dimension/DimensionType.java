package net.minecraft.world.level.dimension;

/** Stand-in for net.minecraft.world.level.dimension.DimensionType, the host's class of that name: only what the mod calls. */
public record DimensionType(boolean hasFixedTime, boolean hasSkyLight) {
}
