package com.fensaro.awakened.content.stormcaller;

import com.fensaro.awakened.content.AwakenedSounds;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.LoopSound;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Sound layer of the Tesla Beam: a looping crackle and buzz kept on the beam,
 * occasional discharge snaps along it, impact sounds while it hits, and one-shot
 * ignite and fizzle sounds when the beam starts and ends.
 */
final class TeslaVoice {

    /**
     * These keys name the loops for both keepOnBeam and stop. bed and silence must use the same
     * strings, or the loops keep playing.
     */
    private static final String CRACKLE = "tesla_hum";
    private static final String BUZZ = "tesla_buzz";

    // Body level; raised in gain and pitch while the beam is hitting.
    private static final float BODY_VOLUME = 0.22f;
    private static final float TARGET_GAIN = 1.3f;
    private static final float TARGET_PITCH = 1.06f;

    private static final float SNAP_VOLUME = 0.16f;
    private static final int SNAP_GAP_MIN = 8;
    private static final int SNAP_GAP_MAX = 20;

    private static final float IGNITE_VOLUME = 0.11f;
    private static final float FIZZLE_VOLUME = 0.1f;
    private static final int SIZZLE_EVERY = 10;

    private TeslaVoice() {}

    /** Per-beam voice state. */
    static final class Clock {
        /**
         * Starts at 0, so the first snap fires on the beam's first tick. Each later gap is 8 to 20
         * ticks.
         */
        private int nextSnap;
        private int lastSizzle;
        private boolean hitting;
    }

    /** One tick's beam segment, from the eye to the impact point. */
    record Cue(ServerPlayer player, ServerLevel level, Vec3 eye, Vec3 end, int t, Clock clock) {
        RandomSource random() {
            return level.getRandom();
        }

        /** A random point on the beam between fraction {@code from} and the end. */
        Vec3 along(double from) {
            // For example, from 0.2 with a roll of 0.5 gives 0.2 + 0.5 × 0.8 = 0.6 of the way from
            // eye to impact.
            return eye.lerp(end, from + random().nextDouble() * (1.0 - from));
        }
    }

    static void start(ServerPlayer player) {
        edge(player, AwakenedSounds.TESLA_IGNITE.get(), IGNITE_VOLUME);
    }

    static void body(Cue cue) {
        Clock clock = cue.clock();
        // Lock onto a strike and the channel leans harder into the contact.
        float gain = clock.hitting ? TARGET_GAIN : 1.0f;
        float pitch = clock.hitting ? TARGET_PITCH : 1.0f;
        bed(cue, CRACKLE, AwakenedSounds.TESLA_CRACKLE.get(), BODY_VOLUME * gain, pitch);
        bed(cue, BUZZ, AwakenedSounds.TESLA_BUZZ.get(), BODY_VOLUME * gain, pitch);
        // Staggered discharge snaps: every tick runs this check, and most skip it.
        if (cue.t() >= clock.nextSnap) {
            Fx.sound(cue.level(), cue.along(0.2), AwakenedSounds.TESLA_SNAP.get(),
                    SoundSource.PLAYERS, SNAP_VOLUME,
                    Mth.lerp(cue.random().nextFloat(), 0.9f, 1.15f));
            clock.nextSnap = cue.t() + Mth.nextInt(cue.random(), SNAP_GAP_MIN, SNAP_GAP_MAX);
        }
    }

    static void end(ServerPlayer player) {
        silence(player);
        // The loops stop first so the fizzle is heard alone.
        edge(player, AwakenedSounds.TESLA_FIZZLE.get(), FIZZLE_VOLUME);
    }

    /** Quiet out the body without the fizzle: the cleanup path. */
    static void silence(ServerPlayer player) {
        LoopSound.stop(player, CRACKLE);
        LoopSound.stop(player, BUZZ);
    }

    /**
     * React to this pulse's contact: the transition into contact plays a one-shot
     * crack at the impact, and sustained contact sizzles at most every
     * {@link #SIZZLE_EVERY} ticks.
     */
    static void hit(Cue cue, boolean hitAny) {
        Clock clock = cue.clock();
        // Setting lastSizzle here delays the first sizzle. With pulses on multiples of 4, contact
        // at t=0 cracks, then sizzles follow at t=12, 24, because a gap of 8 is under
        // SIZZLE_EVERY.
        if (hitAny && !clock.hitting) {
            Fx.sound(cue.level(), cue.end(), SoundEvents.LIGHTNING_BOLT_IMPACT,
                    SoundSource.PLAYERS, 0.3f, 2.0f);
            clock.lastSizzle = cue.t();
        } else if (hitAny && cue.t() - clock.lastSizzle >= SIZZLE_EVERY) {
            Fx.sound(cue.level(), cue.end(), SoundEvents.REDSTONE_TORCH_BURNOUT,
                    SoundSource.PLAYERS, 0.25f, 1.6f + cue.random().nextFloat() * 0.4f);
            clock.lastSizzle = cue.t();
        }
        // A miss clears hitting, so the next contact plays the crack again.
        clock.hitting = hitAny;
    }

    private static void bed(Cue cue, String key, SoundEvent sound, float volume, float pitch) {
        // Runs every beam tick to keep each loop on the current beam at the current gain and
        // pitch.
        LoopSound.keepOnBeam(cue.player(), key, TeslaBeamAbility.RANGE, sound, SoundSource.PLAYERS, volume, pitch);
    }

    private static void edge(ServerPlayer player, SoundEvent sound, float volume) {
        Fx.sound(player.level(), player.position(), sound, SoundSource.PLAYERS, volume, 1.0f);
    }
}
