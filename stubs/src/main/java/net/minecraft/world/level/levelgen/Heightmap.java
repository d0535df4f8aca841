package net.minecraft.world.level.levelgen;

/** Stand-in for net.minecraft.world.level.levelgen.Heightmap, the host's class of that name: only what the mod calls. */
public class Heightmap {
    public enum Types { WORLD_SURFACE, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES }
}
