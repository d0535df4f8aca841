package net.minecraft.resources;

/** Stand-in for net.minecraft.resources.ResourceKey, the host's class of that name: only what the mod calls. */
public class ResourceKey<T> {
}
