package com.fensaro.awakened.core.relic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/** Every relic by id, in registration order. Filled once at mod construction. */
public final class RelicRegistry {

    private static final Map<String, Relic> RELICS = new LinkedHashMap<>();

    private RelicRegistry() {}

    public static Relic register(Relic relic) {
        if (RELICS.putIfAbsent(relic.id(), relic) != null) {
            throw new IllegalStateException("Duplicate relic id: " + relic.id());
        }
        return relic;
    }

    /** The relic with {@code id}; null for an unknown or null id. */
    @Nullable
    public static Relic get(@Nullable String id) {
        return id == null ? null : RELICS.get(id);
    }

    public static Collection<Relic> all() {
        return Collections.unmodifiableCollection(RELICS.values());
    }

    public static List<String> ids() {
        return new ArrayList<>(RELICS.keySet());
    }
}
