package net.minecraft.core.component;

/** Stand-in for net.minecraft.core.component.DataComponentType, the host's class of that name: only what the mod calls. */
public class DataComponentType<T> {
}
