package net.minecraft.world.entity.ai.navigation;

/** Stand-in for net.minecraft.world.entity.ai.navigation.FlyingPathNavigation, the host's class of that name: only what the mod calls. */
public class FlyingPathNavigation {
}
