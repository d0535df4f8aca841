package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Stand-in for net.minecraft.core.Registry: a map from Identifier to value, in registration order. */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new LinkedHashMap<>();
    /** The values in registration order of their ids (an id registered again keeps its place), for the numeric ids. */
    private final List<T> byIndex = new ArrayList<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    /**
     * A repeated id swaps the new value in at the same numeric id, whereas the game's registry
     * throws on a duplicate key.
     */
    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        boolean first = !registry.byId.containsKey(id);
        registry.byId.put(id, value);
        registry.byValue.put(value, id);
        if (first) registry.byIndex.add(value);
        else registry.byIndex.set(List.copyOf(registry.byId.keySet()).indexOf(id), value);
        return value;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }
    public Identifier getKey(T value) { return byValue.get(value); }
    public T getValue(Identifier id) { return byId.get(id); }
    public boolean containsKey(Identifier id) { return byId.containsKey(id); }
    public int getId(T value) { return byIndex.indexOf(value); }
    public T byId(int index) { return index < 0 || index >= byIndex.size() ? null : byIndex.get(index); }

    public Holder<T> wrapAsHolder(T value) {
        Identifier id = byValue.get(value);
        return id == null ? Holder.direct(value) : new Holder.Reference<>(ResourceKey.create(key, id), value);
    }

    @Override public Iterator<T> iterator() { return byId.values().iterator(); }
}
