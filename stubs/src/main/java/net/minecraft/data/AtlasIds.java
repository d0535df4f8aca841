package net.minecraft.data;

import net.minecraft.resources.Identifier;

/** Stand-in for net.minecraft.data.AtlasIds: texture atlas ids. */
public final class AtlasIds {
    public static final Identifier BLOCKS = Identifier.withDefaultNamespace("blocks");

    private AtlasIds() {}
}
