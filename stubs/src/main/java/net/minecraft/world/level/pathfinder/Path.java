package net.minecraft.world.level.pathfinder;

/** Stand-in for net.minecraft.world.level.pathfinder.Path, the host's class of that name: only what the mod calls. */
public class Path {
}
