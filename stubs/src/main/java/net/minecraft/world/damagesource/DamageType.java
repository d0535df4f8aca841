package net.minecraft.world.damagesource;

/** Stand-in for net.minecraft.world.damagesource.DamageType, the host's record of that name: only what the mod calls. */
public record DamageType(String msgId, float exhaustion) {
}
