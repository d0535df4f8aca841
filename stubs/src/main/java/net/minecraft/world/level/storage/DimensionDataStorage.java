package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Stand-in for net.minecraft.world.level.storage.DimensionDataStorage, the host's class of that name: saved data by id. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) { return (T) cache.computeIfAbsent(type.id(), k -> type.constructor().get()); }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) { return (T) cache.get(type.id()); }
}
