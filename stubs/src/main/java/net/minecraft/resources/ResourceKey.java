/*
 * Each call makes a new key, equal by value; the game interns keys, so == also holds there.
 */
package net.minecraft.resources;

import net.minecraft.core.Registry;

/** Stand-in for net.minecraft.resources.ResourceKey: a registry name plus an entry name. */
public final class ResourceKey<T> {
    private final Identifier registry;
    private final Identifier id;

    private ResourceKey(Identifier registry, Identifier id) {
        this.registry = registry;
        this.id = id;
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
        return new ResourceKey<>(registry.id, id);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
        return new ResourceKey<>(Identifier.withDefaultNamespace("root"), id);
    }

    public Identifier identifier() { return id; }
    public Identifier registry() { return registry; }

    @Override public boolean equals(Object o) {
        return o instanceof ResourceKey<?> k && registry.equals(k.registry) && id.equals(k.id);
    }

    @Override public int hashCode() { return 31 * registry.hashCode() + id.hashCode(); }
    @Override public String toString() { return "ResourceKey[" + registry + " / " + id + "]"; }
}
