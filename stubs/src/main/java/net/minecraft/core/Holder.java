package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Stand-in for net.minecraft.core.Holder: a handle on a (registered) value. */
public interface Holder<T> {
    T value();

    default boolean is(ResourceKey<T> key) { return false; }

    default boolean is(TagKey<T> tag) { return false; }

    static <T> Holder<T> direct(T value) { return () -> value; }

    /** A holder that knows its registry key. */
    record Reference<T>(ResourceKey<T> key, T value) implements Holder<T> {
        @Override public boolean is(ResourceKey<T> k) { return key.equals(k); }
    }
}
