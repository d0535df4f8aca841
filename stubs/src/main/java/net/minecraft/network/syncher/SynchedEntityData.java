/*
 * defineId takes ids from one counter shared by all classes and ignores its owner argument,
 * whereas the game numbers each class's ids after those of its parent class.
 */
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/** Stand-in for net.minecraft.network.syncher.SynchedEntityData: an entity's synced fields, by accessor. */
public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final Map<Integer, Object> values;
    private final Map<Integer, EntityDataAccessor<?>> keys;

    private SynchedEntityData(Map<Integer, Object> values, Map<Integer, EntityDataAccessor<?>> keys) { this.values = values; this.keys = keys; }

    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Unknown data id " + key.id());
        return (T) values.get(key.id());
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Unknown data id " + key.id());
        values.put(key.id(), value);
    }

    /** Takes the values of another entity's data (the server's copy of the same entity), as the client does from the server's packets; returns the keys whose value changed. */
    public List<EntityDataAccessor<?>> assignValues(SynchedEntityData from) {
        List<EntityDataAccessor<?>> changed = new ArrayList<>();
        from.values.forEach((id, v) -> {
            if (values.containsKey(id) && !Objects.equals(values.get(id), v)) {
                values.put(id, v);
                changed.add(keys.get(id));
            }
        });
        return changed;
    }

    /** Collects the defaults an entity declares. */
    public static class Builder {
        private final Map<Integer, Object> values = new HashMap<>();
        private final Map<Integer, EntityDataAccessor<?>> keys = new HashMap<>();

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            values.put(key.id(), value);
            keys.put(key.id(), key);
            return this;
        }

        public SynchedEntityData build() { return new SynchedEntityData(values, keys); }
    }
}
