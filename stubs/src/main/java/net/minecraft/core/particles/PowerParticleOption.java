package net.minecraft.core.particles;

/** Stand-in for net.minecraft.core.particles.PowerParticleOption: a particle with a power (strength) value. */
public record PowerParticleOption(ParticleType<PowerParticleOption> getType, float power) implements ParticleOptions {
    public static PowerParticleOption create(ParticleType<PowerParticleOption> type, float power) { return new PowerParticleOption(type, power); }
}
