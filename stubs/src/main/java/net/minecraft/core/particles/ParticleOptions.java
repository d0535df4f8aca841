package net.minecraft.core.particles;

/** Stand-in for net.minecraft.core.particles.ParticleOptions: a particle type with its parameters. */
public interface ParticleOptions {
    ParticleType<?> getType();
}
