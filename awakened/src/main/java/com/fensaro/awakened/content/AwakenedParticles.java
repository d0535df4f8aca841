/*
 * Declares the mod's particle types in one deferred register: nine types made by scaled, whose
 * options are NukeFxOptions, and one plain sun mote. Each scaled type is an anonymous ParticleType
 * subclass whose map codec and stream codec both come from NukeFxOptions, handed that very type
 * instance. Nine types can therefore share one options class while each keeps codecs tied to
 * itself. Nothing is registered until register attaches the register to the mod event bus.
 */
package com.fensaro.awakened.content;

import com.fensaro.awakened.content.particle.NukeFxOptions;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's particle types. The nuke pools and the warp mist carry a {@link NukeFxOptions} scale;
 * the sun mote is a plain particle. Sprite providers are bound in AwakenedClient.
 */
public final class AwakenedParticles {

    private static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "awakened");

    /**
     * Each field calls scaled exactly once while the class initialises, so each name becomes one
     * entry. A name used twice would be rejected by the register as a duplicate.
     */
    public static final DeferredHolder<ParticleType<?>, ParticleType<NukeFxOptions>> SMOKE = scaled("nuke_smoke");
    public static final DeferredHolder<ParticleType<?>, ParticleType<NukeFxOptions>> SPARK = scaled("nuke_spark");
    public static final DeferredHolder<ParticleType<?>, ParticleType<NukeFxOptions>> EMBER = scaled("nuke_ember");
    public static final DeferredHolder<ParticleType<?>, ParticleType<NukeFxOptions>> BURST = scaled("nuke_burst");
    public static final DeferredHolder<ParticleType<?>, ParticleType<NukeFxOptions>> FLARE = scaled("nuke_flare");
    public static final DeferredHolder<ParticleType<?>, ParticleType<NukeFxOptions>> FALLOUT = scaled("nuke_fallout");
    public static final DeferredHolder<ParticleType<?>, ParticleType<NukeFxOptions>> SHOCK = scaled("nuke_shock");
    public static final DeferredHolder<ParticleType<?>, ParticleType<NukeFxOptions>> BEAM = scaled("nuke_beam");
    public static final DeferredHolder<ParticleType<?>, ParticleType<NukeFxOptions>> WARP_MIST = scaled("warp_mist");

    /** Always rendered, even with the particle setting turned down. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SUN_MOTE =
            PARTICLES.register("sun_mote", () -> new SimpleParticleType(true));

    private AwakenedParticles() {
    }

    /** A type whose options carry one scale; the codecs are bound to the type itself. */
    private static DeferredHolder<ParticleType<?>, ParticleType<NukeFxOptions>> scaled(String name) {
        // The type is created lazily by the supplier and passes the same true flag as the sun
        // mote, so these particles share its handling under the particle setting.
        return PARTICLES.register(name, () -> new ParticleType<NukeFxOptions>(true) {
            @Override
            public MapCodec<NukeFxOptions> codec() {
                // Here this is the anonymous type being built, not AwakenedParticles. That is how
                // each codec is bound to the one type it serves.
                return NukeFxOptions.codec(this);
            }

            @Override
            public StreamCodec<? super RegistryFriendlyByteBuf, NukeFxOptions> streamCodec() {
                // The network codec is bound the same way, to the type instance itself.
                return NukeFxOptions.streamCodec(this);
            }
        });
    }

    /**
     * Must be called with the mod event bus; until then none of the holders above resolve.
     */
    public static void register(IEventBus modEventBus) {
        PARTICLES.register(modEventBus);
    }
}
