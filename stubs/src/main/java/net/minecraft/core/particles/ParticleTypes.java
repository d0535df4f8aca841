package net.minecraft.core.particles;

/** Stand-in for net.minecraft.core.particles.ParticleTypes, the host's class of that name: only what the mod calls. */
public class ParticleTypes {
}
