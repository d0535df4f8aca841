package net.minecraft.world.effect;

/** Stand-in for net.minecraft.world.effect.MobEffectCategory, the host's enum of that name: only what the mod calls. */
public enum MobEffectCategory { BENEFICIAL, HARMFUL, NEUTRAL }
