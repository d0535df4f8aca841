package net.minecraft.core.particles;

/** Stand-in for net.minecraft.core.particles.ParticleOptions, the host's class of that name: only what the mod calls. */
public interface ParticleOptions {
}
