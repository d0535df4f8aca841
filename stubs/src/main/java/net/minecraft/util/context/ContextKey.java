package net.minecraft.util.context;

/** Stand-in for net.minecraft.util.context.ContextKey, the host's class of that name: only what the mod calls. */
public class ContextKey<T> {
}
