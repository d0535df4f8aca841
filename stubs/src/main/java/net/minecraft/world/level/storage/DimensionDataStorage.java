package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Stand-in for net.minecraft.world.level.storage.DimensionDataStorage, the host's class of that name: saved data by id,
 * each read from its file in the level's data folder (data/&lt;id&gt;.dat, written by its type's codec) when first asked
 * for, and written back by save when it is dirty.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, SavedDataType<?>> types = new HashMap<>();
    /** The level's data folder; null keeps everything in memory. */
    private Path folder;

    /** The host opens the storage on the level's data folder when the level loads. */
    public void open(Path folder) { this.folder = folder; }

    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = get(type);
        if (data == null) {
            data = type.constructor().get();
            cache.put(type.id(), data);
            types.put(type.id(), type);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) {
        SavedData data = cache.get(type.id());
        if (data == null && folder != null) {
            data = read(type);
            if (data != null) {
                cache.put(type.id(), data);
                types.put(type.id(), type);
            }
        }
        return (T) data;
    }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        try {
            CompoundTag tag = NbtIo.read(file(type.id()));
            if (tag == null || tag.get("data") == null) return null;
            return type.codec().parse(NbtOps.INSTANCE, tag.get("data"))
                    .resultOrPartial(e -> System.out.println("[host] saved data " + type.id() + " reads only in part: " + e)).orElse(null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes each dirty saved data to its file, by its type's codec, and marks it clean. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void save() throws IOException {
        if (folder == null) return;
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (!e.getValue().isDirty()) continue;
            Codec codec = types.get(e.getKey()).codec();
            CompoundTag tag = new CompoundTag();
            tag.put("data", (Tag) codec.encodeStart(NbtOps.INSTANCE, e.getValue()).getOrThrow());
            NbtIo.write(tag, file(e.getKey()));
            e.getValue().setDirty(false);
        }
    }

    private Path file(String id) { return folder.resolve(id + ".dat"); }
}
