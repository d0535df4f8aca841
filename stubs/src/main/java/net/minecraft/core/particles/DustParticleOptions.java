package net.minecraft.core.particles;

/** Stand-in for net.minecraft.core.particles.DustParticleOptions: coloured dust (0xRRGGBB) of a scale. */
public record DustParticleOptions(int color, float scale) implements ParticleOptions {
    @Override public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }
}
