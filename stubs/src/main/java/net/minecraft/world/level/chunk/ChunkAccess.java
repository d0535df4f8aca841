package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

/** Stand-in for net.minecraft.world.level.chunk.ChunkAccess, the host's class of that name: only what the mod calls. */
public abstract class ChunkAccess {
    protected final ChunkPos pos;
    protected boolean unsaved;

    protected ChunkAccess(ChunkPos pos) { this.pos = pos; }

    public ChunkPos getPos() { return pos; }
    public void markUnsaved() { unsaved = true; }
}
