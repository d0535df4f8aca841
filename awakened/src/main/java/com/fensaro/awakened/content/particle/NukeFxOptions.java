/*
 * Particle options holding one scale value that is clamped whenever an instance is built. The map
 * codec and the network stream codec both decode through the constructor, so decoded scales are
 * clamped as well. The particle type comes from the caller and is never serialized.
 */
package com.fensaro.awakened.content.particle;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Mth;

/**
 * Particle options carrying a single scale parameter, clamped to
 * [{@link #MIN_SCALE}, {@link #MAX_SCALE}].
 */
public final class NukeFxOptions implements ParticleOptions {

	public static final float MIN_SCALE = 0.05F;
	public static final float MAX_SCALE = 18.0F;

	private final ParticleType<NukeFxOptions> type;
	public final float scale;

	public NukeFxOptions(ParticleType<NukeFxOptions> type, float scale) {
		this.type = type;
		// Out-of-range input is pulled to the nearest bound: a scale of 25 becomes 18, and 0
		// becomes 0.05.
		this.scale = Mth.clamp(scale, MIN_SCALE, MAX_SCALE);
	}

	@Override
	public ParticleType<?> getType() {
		return this.type;
	}

	public static MapCodec<NukeFxOptions> codec(ParticleType<NukeFxOptions> type) {
		// Only the "scale" field is written, and the type is captured by the decoding lambda.
		return RecordCodecBuilder.mapCodec(i -> i.group(
			Codec.FLOAT.fieldOf("scale").forGetter(o -> o.scale)
		).apply(i, scale -> new NukeFxOptions(type, scale)));
	}

	public static StreamCodec<RegistryFriendlyByteBuf, NukeFxOptions> streamCodec(ParticleType<NukeFxOptions> type) {
		return StreamCodec.composite(
			ByteBufCodecs.FLOAT, o -> o.scale,
			scale -> new NukeFxOptions(type, scale)
		);
	}
}
