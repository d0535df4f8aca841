package net.minecraft.world.entity;

/** Stand-in for net.minecraft.world.entity.SpawnGroupData, the host's per-spawn-group data marker. */
public interface SpawnGroupData {
}
