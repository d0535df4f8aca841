package net.minecraft.world.flag;

/** Stand-in for net.minecraft.world.flag.FeatureFlags, the host's class of that name: only what the mod calls. */
public final class FeatureFlags {
    public static final FeatureFlagSet VANILLA_SET = new FeatureFlagSet();
}
