package net.minecraft.world.flag;

/** Stand-in for net.minecraft.world.flag.FeatureFlagSet, the host's class of that name: only what the mod calls. */
public final class FeatureFlagSet {
}
