package net.minecraft.world.entity;

/** Stand-in for net.minecraft.world.entity.SpawnPlacementTypes, the host's spawn placement rules. */
public interface SpawnPlacementTypes {
    SpawnPlacementType ON_GROUND = new SpawnPlacementType() {};
    SpawnPlacementType IN_WATER = new SpawnPlacementType() {};
    SpawnPlacementType NO_RESTRICTIONS = new SpawnPlacementType() {};
}
