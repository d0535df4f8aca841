package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

/** Stand-in for net.minecraft.core.HolderLookup: looks registry entries up by key. */
public interface HolderLookup {
    /** Access to all registries. */
    interface Provider {
        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registry) {
            return key -> new Holder.Reference<>(key, null);
        }
    }

    /** Access to one registry: a holder for each key (with no value where nothing is registered). */
    interface RegistryLookup<T> {
        Holder.Reference<T> getOrThrow(ResourceKey<T> key);
    }
}
