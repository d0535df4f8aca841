package net.minecraft.core;

/** Stand-in for net.minecraft.core.Registry, the host's class of that name: only what the mod calls. */
public class Registry<T> {
}
