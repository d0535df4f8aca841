/*
 * Thin layer over VoxelFlame that draws the pyrokinetic flame effects and plays their tone-pitched
 * sounds. Stream, trail, wake, impact flare, inrush, gather and knot pass their arguments straight
 * to the VoxelFlame method of the same name. Both burst overloads also add a layered explosion
 * sound through burstSound, and burstSilent draws the same flames with no sound. The sound helpers
 * multiply the requested pitch by the tone's soundPitch and hand it to Fx.soundExcept, on the
 * Players source or on a caster's own sound source.
 */
package com.fensaro.awakened.content.pyrokinetic;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.caster.Caster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public final class PyroFlames {
    /** Default tick interval between {@link #wake} emissions. */
    public static final int WAKE_INTERVAL = 2;

    /**
     * Every member is static, so the class cannot be instantiated.
     */
    private PyroFlames() {}

    public static void stream(ServerLevel level, Vec3 origin, Vec3 dir, double length, double width, FlameTone tone) {
        VoxelFlame.stream(level, origin, dir, length, width, tone);
    }

    public static void trail(ServerLevel level, Vec3 pos, Vec3 velocity, FlameTone tone) {
        VoxelFlame.trail(level, pos, velocity, tone);
    }

    public static void wake(ServerLevel level, Vec3 pos, Vec3 velocity, FlameTone tone, int interval) {
        VoxelFlame.wake(level, pos, velocity, tone, interval);
    }

    public static void burst(ServerLevel level, Vec3 center, double radius, FlameTone tone) {
        VoxelFlame.burst(level, center, radius, tone);
        burstSound(level, center, radius, tone);
    }

    /**
     * The normal is passed through to VoxelFlame unchanged, and the sound is the same as for the
     * overload without a normal.
     */
    public static void burst(ServerLevel level, Vec3 center, double radius, FlameTone tone, Vec3 normal) {
        VoxelFlame.burst(level, center, radius, tone, normal);
        burstSound(level, center, radius, tone);
    }

    /** Same flame burst as {@link #burst(ServerLevel, Vec3, double, FlameTone, Vec3)}, but without
     *  the explosion sounds. */
    public static void burstSilent(ServerLevel level, Vec3 center, double radius, FlameTone tone, Vec3 normal) {
        VoxelFlame.burst(level, center, radius, tone, normal);
    }

    private static void burstSound(ServerLevel level, Vec3 center, double radius, FlameTone tone) {
        // The first explosion gets louder with radius: 0.9 + 0.1 × radius, so radius 2 gives 1.1
        // and radius 4 gives 1.3.
        PyroFlames.sound(level, center, SoundEvents.GENERIC_EXPLODE.value(), 0.9f + (float) radius * 0.1f, 0.95f, tone);
        PyroFlames.sound(level, center, SoundEvents.FIRECHARGE_USE, 1.0f, 0.8f, tone);
        // Bursts with a radius of 4 or more add a third, louder and deeper explosion layer at
        // volume 1.6 and pitch 0.5.
        if (radius >= 4.0) {
            PyroFlames.sound(level, center, SoundEvents.GENERIC_EXPLODE.value(), 1.6f, 0.5f, tone);
        }
    }

    public static void impactFlare(ServerLevel level, Vec3 pos, FlameTone tone) {
        VoxelFlame.impactFlare(level, pos, tone);
    }

    public static void inrush(ServerLevel level, Vec3 center, double reach, int tick, float progress, FlameTone tone) {
        VoxelFlame.inrush(level, center, reach, tick, progress, tone);
    }

    public static void gather(ServerLevel level, Vec3 from, Vec3 center, FlameTone tone) {
        VoxelFlame.gather(level, from, center, tone);
    }

    public static void knot(ServerLevel level, Vec3 pos, double scale, FlameTone tone) {
        VoxelFlame.knot(level, pos, scale, tone);
    }

    // --- sound (tone-pitched) --------------------------------------------------------------------

    /** Plays a power sound at {@code pos} for every nearby player, on the Players source, pitched
     *  by {@code tone}. */
    public static void sound(ServerLevel level, Vec3 pos, SoundEvent sound, float volume, float pitch, FlameTone tone) {
        soundExcept(level, null, pos, sound, volume, pitch, tone);
    }

    /** {@link #sound(ServerLevel, Vec3, SoundEvent, float, float, FlameTone)} for a caster — played
     *  through the caster's own sound source. */
    public static void sound(Caster caster, Vec3 pos, SoundEvent sound, float volume, float pitch,
            FlameTone tone) {
        // Unlike the level overload, this uses the caster's sound source instead of Players. A
        // requested pitch of 0.8 with a tone multiplier of 1.25 plays at 1.0.
        Fx.soundExcept(caster.level(), null, pos, sound, caster.soundSource(), volume, pitch * tone.soundPitch());
    }

    /** As {@link #sound(ServerLevel, Vec3, SoundEvent, float, float, FlameTone)} but not sent to
     *  {@code except}. */
    public static void soundExcept(ServerLevel level, ServerPlayer except, Vec3 pos, SoundEvent sound, float volume,
            float pitch, FlameTone tone) {
        Fx.soundExcept(level, except, pos, sound, SoundSource.PLAYERS, volume, pitch * tone.soundPitch());
    }
}
