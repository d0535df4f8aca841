/*
 * Sound and particle helpers called by VoidControl when a field opens, on each live tick, at the
 * crack and at clear, and by VoidRules for hits. The looping hum is keyed by KEY_HUM on the
 * anchor, so keep and stop address the same loop.
 */
package com.fensaro.awakened.content.limitless.domain;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.LoopSound;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Everything the Infinite Void plays and shows, in one place. The hum loops on the anchor only
 * while the field is live and is stopped at the crack.
 */
public final class VoidFx {

    private static final String KEY_HUM = "limitless.void.hum";

    private VoidFx() {
    }

    /** The field opens. */
    public static void opened(final ServerLevel level, final Vec3 centre) {
        Fx.sound(level, centre, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.6f, 0.5f);
    }

    /** Keeps the hum alive, fading in over the 44-tick intro. */
    public static void hum(final Entity anchor, final long sinceCast) {
        // Volume rises linearly over the 44-tick intro, then holds. At 22 ticks in = 0.5, giving
        // 0.25 + 0.225 = 0.475; from 44 on it stays at 0.70.
        final float in = Math.min(1.0f, sinceCast / 44.0f);
        LoopSound.keep(anchor, KEY_HUM, SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 0.25f + 0.45f * in, 0.5f);
    }

    /** The crack: the hum stops and two sounds answer it. */
    public static void closing(final ServerLevel level, final Vec3 centre, final Entity anchor) {
        LoopSound.stop(anchor, KEY_HUM);
        Fx.sound(level, centre, SoundEvents.BREEZE_INHALE, SoundSource.PLAYERS, 1.6f, 0.5f);
        Fx.sound(level, centre, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.3f, 0.5f);
    }

    /** The bubble is gone. */
    public static void closed(final ServerLevel level, final Vec3 centre) {
        Fx.sound(level, centre, SoundEvents.ENDER_CHEST_CLOSE, SoundSource.PLAYERS, 1.0f, 0.5f);
    }

    /** Per-hit feedback inside a field: a few particles, no sound. */
    public static void hitSparks(final ServerLevel level, final Vec3 at) {
        // Both bursts are centred on the hit point with small offsets; the sparks are denser and
        // spread wider than the end-rod particles.
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 10, 0.18, 0.18, 0.18, 0.02);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 4, 0.12, 0.12, 0.12, 0.005);
    }
}
