package net.minecraft.core.particles;

import com.mojang.serialization.MapCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** Stand-in for net.minecraft.core.particles.ParticleType: a kind of particle and the codecs of its options. */
public class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;

    public ParticleType(boolean overrideLimiter) { this.overrideLimiter = overrideLimiter; }

    public boolean getOverrideLimiter() { return overrideLimiter; }
    public MapCodec<T> codec() { return null; }
    public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() { return null; }
}
