package com.fensaro.awakened.client;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

/**
 * Per-entity client value with a fixed game-tick lifetime: every write pushes the
 * deadline out, so an entity that stops re-reporting is dropped by {@link #tick()}.
 */
public final class ExpiringEntityValues<T> {

    private static final class Entry<T> {
        T value;
        long expiryTick;
    }

    /**
     * A concurrent map lets put() run during the iteration in tick() without a
     * ConcurrentModificationException.
     */
    private final Map<Integer, Entry<T>> entries = new ConcurrentHashMap<>();
    private final int expiryTicks;

    public ExpiringEntityValues(int expiryTicks) {this.expiryTicks = expiryTicks;}

    /** Stores the value and refreshes its deadline to now + lifetime. */
    public void put(int entityId, T value) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level the deadline is just the lifetime counted from tick 0.
        long now = mc.level != null ? mc.level.getGameTime() : 0L;
        Entry<T> e = entries.computeIfAbsent(entityId, k -> new Entry<>());
        e.value = value;
        e.expiryTick = now + expiryTicks;
    }

    /** The current value, or null if never written or already dropped by tick(). */
    public T get(int entityId) {
        // The deadline is not checked here; an overdue entry is returned until tick() removes it.
        Entry<T> e = entries.get(entityId);
        return e == null ? null : e.value;
    }

    public void clear() {entries.clear();}

    /** Once per client tick: drops entries that were not re-reported in time. */
    public void tick() {
        if (entries.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        // Without a level, now is Long.MAX_VALUE, so every entry is dropped.
        long now = mc.level != null ? mc.level.getGameTime() : Long.MAX_VALUE;
        Iterator<Entry<T>> it = entries.values().iterator();
        while (it.hasNext()) {
            // An entry put at tick 100 with a lifetime of 20 is dropped at tick 120.
            if (now >= it.next().expiryTick) it.remove();
        }
    }
}
