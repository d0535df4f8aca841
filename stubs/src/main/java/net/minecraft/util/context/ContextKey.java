package net.minecraft.util.context;

import net.minecraft.resources.Identifier;

/** Stand-in for net.minecraft.util.context.ContextKey: a named, typed key. */
public record ContextKey<T>(Identifier name) {
}
