package com.fensaro.awakened.core;

import com.fensaro.awakened.Awakened;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Config lists of {@code "key=value"} strings, parsed lazily and memoised between reads,
 * reparsed only when the source hands back a different list.
 *
 * <p>Malformed entries are logged and skipped.
 */
public final class ConfigOverrides<V> {

    private final String label;
    private final Supplier<List<? extends String>> source;
    private final Function<String, V> parser;

    /**
     * Null until the first read, so the first map() call always parses.
     */
    private List<? extends String> lastRaw;
    private Map<String, V> parsed = Map.of();

    /** Parses nothing until queried. */
    public ConfigOverrides(String label, Supplier<List<? extends String>> source, Function<String, V> parser) {
        this.label = label;
        this.source = source;
        this.parser = parser;
    }

    /** The parsed entries, reparsed only when the underlying list changed. */
    public Map<String, V> map() {
        List<? extends String> raw = source.get();
        // Lists are compared by reference. A list changed in place under the same identity is not
        // reparsed.
        if (raw != lastRaw) {
            parsed = parse(raw);
            lastRaw = raw;
        }
        return parsed;
    }

    /** The override for {@code key}, or {@code fallback} when there is none. */
    public V get(String key, V fallback) {
        return map().getOrDefault(key, fallback);
    }

    /** Whether {@code key} has an override at all - so callers can tell "absent" from "zero". */
    public boolean has(String key) {
        return map().containsKey(key);
    }

    private Map<String, V> parse(List<? extends String> raw) {
        Map<String, V> map = new HashMap<>();
        for (String entry : raw) {
            int split = entry.indexOf('=');
            // Rejects a missing '=' and an empty key, such as "=5". "a=" still passes an empty
            // value to the parser.
            if (split <= 0) {
                warn(entry);
                continue;
            }
            V value;
            try {
                value = parser.apply(entry.substring(split + 1).trim());
            } catch (NumberFormatException malformed) {
                value = null;
            }
            // A parser can also reject an entry by returning null.
            if (value == null) {
                warn(entry);
                continue;
            }
            // Keys are trimmed, and a later duplicate key overwrites an earlier one.
            map.put(entry.substring(0, split).trim(), value);
        }
        return map;
    }

    private void warn(String entry) {
        Awakened.LOGGER.warn("Ignoring malformed {} config entry '{}'", label, entry);
    }
}
