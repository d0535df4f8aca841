package net.minecraft.world.level.pathfinder;

/** Stand-in for net.minecraft.world.level.pathfinder.PathType, the host's class of that name: only what the mod calls. */
public class PathType {
}
