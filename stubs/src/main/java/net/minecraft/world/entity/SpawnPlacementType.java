package net.minecraft.world.entity;

/** Stand-in for net.minecraft.world.entity.SpawnPlacementType, the host's rule of where a mob may spawn. */
public interface SpawnPlacementType {
}
