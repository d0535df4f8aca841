package net.minecraft.world.level.pathfinder;

/** Stand-in for net.minecraft.world.level.pathfinder.PathType, the host's enum of that name: only what the mod calls. */
public enum PathType { OPEN, WALKABLE, BLOCKED, WATER, WATER_BORDER, LAVA }
