package com.fensaro.awakened.content.pyrokinetic;

import com.fensaro.awakened.core.Fx;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Particle looks shared by the single-strike pyrokinetic abilities. */
final class PyroFx {
    /** Spacing of the flames along a lance. */
    private static final double LANCE_STEP = 0.4;

    private PyroFx() {}

    /** A ball of fire and smoke swelling out to {@code radius}. */
    static void fireBurst(ServerLevel level, Vec3 at, double radius) {
        Fx.burst(level, ParticleTypes.FLAME, at, (int) (12 + radius * 10), radius * 0.5, 0.08);
        Fx.burst(level, ParticleTypes.LARGE_SMOKE, at, (int) (4 + radius * 3), radius * 0.4, 0.03);
        Fx.burst(level, ParticleTypes.LAVA, at, 3, radius * 0.3, 0.1);
    }

    /** A thin line of flame from {@code from} to {@code to}. */
    static void lance(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 d = to.subtract(from);
        int steps = Math.max(1, (int) Math.ceil(d.length() / LANCE_STEP));
        for (int i = 0; i <= steps; i++) {
            Fx.burst(level, ParticleTypes.FLAME, from.add(d.scale(i / (double) steps)), 1, 0.02, 0.0);
        }
        Fx.burst(level, ParticleTypes.SMALL_FLAME, to, 8, 0.15, 0.03);
    }

    /** The burst under the feet as an ember stride launches. */
    static void strideLaunch(ServerLevel level, Vec3 feet) {
        Fx.burst(level, ParticleTypes.FLAME, feet.add(0.0, 0.1, 0.0), 24, 0.5, 0.06);
        Fx.burst(level, ParticleTypes.SMOKE, feet.add(0.0, 0.1, 0.0), 10, 0.4, 0.02);
    }

    /** Embers left behind along a stride. */
    static void strideTrail(ServerLevel level, Vec3 at) {
        Fx.burst(level, ParticleTypes.FLAME, at.add(0.0, 0.3, 0.0), 4, 0.25, 0.01);
        Fx.burst(level, ParticleTypes.SMALL_FLAME, at.add(0.0, 0.6, 0.0), 3, 0.3, 0.01);
    }
}
