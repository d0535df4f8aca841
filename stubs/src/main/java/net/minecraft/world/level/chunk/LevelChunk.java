package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.attachment.AttachmentType;

/** Stand-in for net.minecraft.world.level.chunk.LevelChunk, the host's class of that name: a position and attached data. */
public class LevelChunk extends ChunkAccess {
    private final Map<AttachmentType<?>, Object> data = new HashMap<>();

    public LevelChunk(ChunkPos pos) { super(pos); }

    @SuppressWarnings("unchecked")
    public <T> T getExistingDataOrNull(AttachmentType<T> type) { return (T) data.get(type); }

    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) { return (T) data.remove(type); }

    public <T> T setData(AttachmentType<T> type, T value) {
        T old = getExistingDataOrNull(type);
        data.put(type, value);
        return old;
    }

    public <T> T getData(AttachmentType<T> type) {
        T v = getExistingDataOrNull(type);
        return v;
    }
}
