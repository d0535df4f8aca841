package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;

/** Stand-in for net.minecraft.tags.FluidTags: the Fluid tags the mod names. */
public final class FluidTags {
    public static final TagKey<Fluid> LAVA = create(Identifier.withDefaultNamespace("lava"));
    public static final TagKey<Fluid> WATER = create(Identifier.withDefaultNamespace("water"));

    private FluidTags() {}

    private static TagKey<Fluid> create(Identifier id) { return TagKey.create(Registries.FLUID, id); }
}
