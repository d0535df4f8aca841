/*
 * Static effect helpers that draw the shadow powers' particles, Vfx shapes and sounds at
 * server-side positions. murk and wisps are the building blocks: most of the event methods mix
 * them with Vfx calls and Fx.sound, and scale particle counts and spreads from a radius argument.
 * glow and most Vfx calls use the VOID colour. The class holds no state of its own; chokeGrip and
 * devourDrag take their randomness from the level's random source.
 */
package com.fensaro.awakened.content.shadow;

import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.Fx;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public final class ShadowFx {

    /**
     * VOID is the colour for the Vfx calls here; SHADOW_BLACK is not used in this class, but
     * ShadowOrbAbility passes it to its charging orb shape.
     */
    static final int VOID = 0x52307A;
    static final int SHADOW_BLACK = 0x0C0814;
    /**
     * Default Vfx opacity; boltTrail and devourTick pass 80% of it (0.24) for fainter repeated
     * shapes.
     */
    private static final float ALPHA = 0.3F;

    private ShadowFx() {
    }

    /**
     * Three bursts at one point: squid ink at the full count, then large smoke and smoke at half
     * the count. Math.max(1, count / 2) keeps at least one smoke particle, so count 1 gives 1 / 2
     * = 0, raised to 1. The large smoke also uses 80% of the spread.
     */
    static void murk(ServerLevel level, Vec3 pos, int count, double spread) {
        Fx.burst(level, ParticleTypes.SQUID_INK, pos, count, spread, 0.02);
        Fx.burst(level, ParticleTypes.LARGE_SMOKE, pos, Math.max(1, count / 2), spread * 0.8, 0.01);
        Fx.burst(level, ParticleTypes.SMOKE, pos, Math.max(1, count / 2), spread, 0.01);
    }

    /**
     * Witch particles at the full count and sculk souls at half (at least one), both with zero
     * speed.
     */
    static void wisps(ServerLevel level, Vec3 pos, int count, double spread) {
        Fx.burst(level, ParticleTypes.WITCH, pos, count, spread, 0.0);
        Fx.burst(level, ParticleTypes.SCULK_SOUL, pos, Math.max(1, count / 2), spread, 0.0);
    }

    /**
     * Shorthand for Vfx.spawn with the VOID colour and ALPHA; only awaken calls it.
     */
    private static void glow(ServerLevel level, VfxEntity.Kind kind, Vec3 pos, double scale, Vec3 secondary,
                             int lifetime) {
        Vfx.spawn(level, kind, pos, scale, secondary, lifetime, VOID, ALPHA);
    }

    /**
     * Dome and ring go at the ground point, while the sphere, particles and sounds sit at the body
     * centre.
     */
    static void awaken(ServerLevel level, Vec3 center, Vec3 ground) {
        glow(level, VfxEntity.Kind.DOME, ground, 3.4, Vec3.ZERO, 18);
        Vfx.sphere(level, center, 2.2, VOID, 12, ALPHA);
        glow(level, VfxEntity.Kind.RING, ground, 4.0, Vec3.ZERO, 16);
        murk(level, center, 80, 1.6);
        wisps(level, center, 30, 1.3);
        Fx.sound(level, center, SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 0.7F, 1.4F);
        Fx.sound(level, center, SoundEvents.ENDERMAN_SCREAM, SoundSource.PLAYERS, 0.6F, 0.7F);
    }

    static void slashLaunch(ServerLevel level, Vec3 hand) {
        murk(level, hand, 14, 0.3);
        wisps(level, hand, 6, 0.25);
        Fx.sound(level, hand, SoundEvents.WITHER_SHOOT, SoundSource.PLAYERS, 0.7F, 1.5F);
    }

    /**
     * Particle counts grow with the radius: radius 2 gives murk (int)(12 + 16) = 28 and wisps 8,
     * both spread over 1.0. Below radius 0.25 the wisps count truncates to 0, though wisps still
     * emits one sculk soul.
     */
    static void slashImpact(ServerLevel level, Vec3 pos, double radius) {
        Vfx.sphere(level, pos, radius, VOID, 8, 0.3F);
        murk(level, pos, (int) (12 + radius * 8), radius * 0.5);
        wisps(level, pos, (int) (radius * 4), radius * 0.5);
        Fx.sound(level, pos, SoundEvents.WITHER_HURT, SoundSource.PLAYERS, 0.6F, 0.7F);
    }

    /**
     * Calls sendParticles directly, with the same offset on each axis, and uses a short Vfx sphere
     * lifetime of 3, so it suits being called at many points along a path.
     */
    static void boltTrail(ServerLevel level, Vec3 pos, double radius) {
        Vfx.sphere(level, pos, radius, VOID, 3, ALPHA * 0.8F);
        level.sendParticles(ParticleTypes.SQUID_INK, pos.x, pos.y, pos.z, 2,
                radius * 0.4, radius * 0.4, radius * 0.4, 0.0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, pos.x, pos.y, pos.z, 1,
                radius * 0.3, radius * 0.3, radius * 0.3, 0.0);
    }

    /**
     * For radius 1.0 the sphere is 1.25, the dome 1.7, the ring 2.2 and the pillar 0.6 wide with a
     * secondary vector of (0, 2.2, 0); murk gets 44 + 16 = 60 particles and wisps 10.
     */
    static void orbBurst(ServerLevel level, Vec3 pos, double radius) {
        Vfx.sphere(level, pos, radius * 1.25, VOID, 14, 0.3F);
        Vfx.spawn(level, VfxEntity.Kind.DOME, pos, radius * 1.7, Vec3.ZERO, 16, VOID, 0.3F);
        Vfx.spawn(level, VfxEntity.Kind.RING, pos, radius * 2.2, Vec3.ZERO, 18, VOID, 0.3F);
        Vfx.spawn(level, VfxEntity.Kind.PILLAR, pos, radius * 0.6, new Vec3(0.0, radius * 2.2, 0.0), 20, VOID, 0.3F);
        murk(level, pos, (int) (44 + radius * 16), radius * 0.9);
        wisps(level, pos, (int) (radius * 10), radius * 0.9);
        Fx.sound(level, pos, SoundEvents.WITHER_SHOOT, SoundSource.PLAYERS, 1.4F, 0.5F);
        Fx.sound(level, pos, SoundEvents.ENDERMAN_SCREAM, SoundSource.PLAYERS, 1.0F, 0.55F);
        Fx.sound(level, pos, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.7F, 1.2F);
    }

    /**
     * Emits on about one call in three. The point lies on a horizontal ring of radius 0.55 to 0.85
     * around the centre, at a height within plus or minus 0.3 × height.
     */
    static void chokeGrip(ServerLevel level, Vec3 center, double height) {
        if (level.random.nextInt(3) != 0) {
            return;
        }
        double theta = level.random.nextDouble() * Math.PI * 2.0;
        double radius = 0.55 + level.random.nextDouble() * 0.3;
        Vec3 point = center.add(Math.cos(theta) * radius,
                (level.random.nextDouble() - 0.5) * height * 0.6,
                Math.sin(theta) * radius);

        level.sendParticles(ParticleTypes.SCULK_SOUL, point.x, point.y, point.z, 1, 0.0, 0.02, 0.0, 0.0);
    }

    static void chokeSeize(ServerLevel level, Vec3 center) {
        Fx.burst(level, ParticleTypes.SQUID_INK, center, 6, 0.35, 0.02);
        wisps(level, center, 4, 0.4);
        Fx.sound(level, center, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.8F, 0.6F);
        Fx.sound(level, center, SoundEvents.WITHER_AMBIENT, SoundSource.PLAYERS, 0.6F, 0.7F);
    }

    /**
     * Unlike the slash and orb effects, these sounds play under SoundSource.HOSTILE, and the wisps
     * are lifted one block above the centre.
     */
    static void devourOpen(ServerLevel level, Vec3 center, double radius) {
        Vfx.spawn(level, VfxEntity.Kind.RING, center, radius, Vec3.ZERO, 20, VOID, 0.3F);
        Vfx.spawn(level, VfxEntity.Kind.PILLAR, center, radius * 0.5, new Vec3(0.0, radius * 2.0, 0.0), 24, VOID, 0.3F);
        murk(level, center, (int) (40 + radius * 12), radius * 0.7);
        wisps(level, center.add(0.0, 1.0, 0.0), (int) (radius * 6), radius * 0.7);
        Fx.sound(level, center, SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 1.2F, 0.6F);
        Fx.sound(level, center, SoundEvents.ENDERMAN_SCREAM, SoundSource.HOSTILE, 1.0F, 0.5F);
    }

    static void devourDrag(ServerLevel level, Vec3 pos, float width) {
        // The spread grows with the width: width 1.0 gives 0.8 for the ink and 0.48 for the smoke.
        double spread = 0.3 + width * 0.5;
        level.sendParticles(ParticleTypes.SQUID_INK, pos.x, pos.y + 0.4, pos.z, 3,
                spread, 0.3, spread, 0.04);
        level.sendParticles(ParticleTypes.SMOKE, pos.x, pos.y + 0.2, pos.z, 2,
                spread * 0.6, 0.2, spread * 0.6, 0.0);
        // Sculk souls are added on about one call in three.
        if (level.random.nextInt(3) == 0) {
            level.sendParticles(ParticleTypes.SCULK_SOUL, pos.x, pos.y + 0.6, pos.z, 1,
                    spread * 0.4, 0.1, spread * 0.4, 0.0);
        }
    }

    /**
     * Twelve points per call rotate 0.22 rad per age step. The radius factor (i % 4) / 3 puts them
     * at 0.3, 0.533, 0.767 or 1.0 of the radius, and (i % 5) sets heights from 0.2 to 1.2.
     */
    static void devourTick(ServerLevel level, Vec3 center, double radius, long age) {
        final int segments = 12;
        for (int i = 0; i < segments; i++) {
            double theta = (i / (double) segments) * Math.PI * 2.0 + age * 0.22;
            double r = radius * (0.3 + 0.7 * ((i % 4) / 3.0));
            double vy = 0.2 + (i % 5) * 0.25;
            Vec3 point = center.add(Math.cos(theta) * r, vy, Math.sin(theta) * r);
            // Points stay at least 0.2 above the centre and the target is 0.1 above it, so the
            // vector is never zero before normalize. The 0.12 scale makes the particles drift
            // inward.
            Vec3 vel = center.add(0.0, 0.1, 0.0).subtract(point).normalize().scale(0.12);
            // With a count of 0, sendParticles treats the offsets as a motion vector multiplied by
            // the speed of 1.0, so each particle moves along vel.
            level.sendParticles(ParticleTypes.SQUID_INK, point.x, point.y, point.z, 0,
                    vel.x, vel.y, vel.z, 1.0);
            if (i % 3 == 0) {
                level.sendParticles(ParticleTypes.SCULK_SOUL, point.x, point.y + 0.3, point.z, 0,
                        vel.x, 0.05, vel.z, 1.0);
            }
        }
        // Age 0 matches both the ring check and the sound check, so the first tick shows a ring
        // and plays the sound.
        if (age % 6 == 0) {
            Vfx.spawn(level, VfxEntity.Kind.RING, center, radius, Vec3.ZERO, 8, VOID, ALPHA * 0.8F);
        }
        if (age % 80 == 0) {
            Fx.sound(level, center, SoundEvents.WITHER_AMBIENT, SoundSource.HOSTILE, 0.7F, 0.5F);
        }
    }
}
