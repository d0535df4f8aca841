package net.minecraft.core.registries;

/** Stand-in for net.minecraft.core.registries.Registries, the host's class of that name: only what the mod calls. */
public class Registries {
}
