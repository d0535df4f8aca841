package net.minecraft.tags;

/** Stand-in for net.minecraft.tags.FluidTags, the host's class of that name: only what the mod calls. */
public class FluidTags {
}
