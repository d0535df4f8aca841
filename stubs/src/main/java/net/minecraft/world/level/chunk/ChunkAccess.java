package net.minecraft.world.level.chunk;

/** Stand-in for net.minecraft.world.level.chunk.ChunkAccess, the host's class of that name: only what the mod calls. */
public class ChunkAccess {
}
