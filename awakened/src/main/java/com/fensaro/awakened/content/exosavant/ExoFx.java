package com.fensaro.awakened.content.exosavant;

import com.fensaro.awakened.core.Fx;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Exo Suit particle vocabulary: the pale-blue reactor dust and thruster exhaust. */
public final class ExoFx {
    /** Reactor blue, the suit's {@code 0x9FD8FF} accent. */
    private static final DustParticleOptions DUST = Fx.dust(0x9FD8FF, 1.0f);

    private ExoFx() {}

    public static DustParticleOptions dust() {
        return DUST;
    }

    /** A short puff of launch or thruster exhaust at {@code at}. */
    public static void exhaustTrail(ServerLevel level, Vec3 at) {
        Fx.burst(level, ParticleTypes.SMOKE, at, 4, 0.12, 0.02);
        Fx.burst(level, ParticleTypes.FLAME, at, 2, 0.06, 0.01);
        Fx.burst(level, DUST, at, 2, 0.1, 0.0);
    }
}
