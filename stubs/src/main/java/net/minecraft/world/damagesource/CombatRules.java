package net.minecraft.world.damagesource;

/** Stand-in for net.minecraft.world.damagesource.CombatRules, the host's class of that name: only what the mod calls. */
public class CombatRules {
}
