package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.attachment.IAttachmentHolder;

/** Stand-in for net.minecraft.world.level.chunk.LevelChunk, the host's class of that name: a position and attached data. */
public class LevelChunk extends ChunkAccess implements IAttachmentHolder {
    public LevelChunk(ChunkPos pos) { super(pos); }
}
