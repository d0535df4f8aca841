package net.minecraft.world.effect;

/** Stand-in for net.minecraft.world.effect.MobEffects, the host's class of that name: only what the mod calls. */
public class MobEffects {
}
