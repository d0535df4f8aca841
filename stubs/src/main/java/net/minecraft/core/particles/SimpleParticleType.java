package net.minecraft.core.particles;

import com.mojang.serialization.MapCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** Stand-in for net.minecraft.core.particles.SimpleParticleType: a particle type that is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) { super(overrideLimiter); }

    @Override public SimpleParticleType getType() { return this; }
    @Override public MapCodec<SimpleParticleType> codec() { return MapCodec.unit(this); }
    @Override public StreamCodec<? super RegistryFriendlyByteBuf, SimpleParticleType> streamCodec() { return StreamCodec.unit(this); }
}
