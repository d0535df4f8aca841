/*
 * Plays the sounds for each TIME_STOP effect held by ChronoFxClient, driven by tick() every client
 * tick plus the started and resolved calls. An effect passes through three stages. While resolve
 * is negative it plays steady ticks and records lastSteady. After resolve it plays finale ticks at
 * the offsets in ChronoTimeStop.FINALE_TICKS and starts the swell. Once ended it runs resume
 * exactly once, guarded by the resumed flag. The swell instance is kept on the effect so resume
 * can stop it before the release and held-hits sounds.
 */
package com.fensaro.awakened.client.chrono;

import com.fensaro.awakened.client.chrono.ending.FilmBurnEnding;
import com.fensaro.awakened.content.chronokinetic.ChronoSounds;
import com.fensaro.awakened.core.net.ChronoFxPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Sound cues for time-stop fields: the start sound, steady ticks while the
 * field holds, the finale tick run and swell after it resolves, and the
 * resume with its held-hits sound.
 */
final class ChronoCues {

    /**
     * Held-hits volume is 0.6 for one hit plus 0.11 for each further hit, capped at 1: four hits
     * give 0.93, and five or more play at full volume.
     */
    private static final float HITS_BASE = 0.6f;
    private static final float HITS_PER = 0.11f;
    private static final float HITS_MAX = 1f;
    /** Ticks since the last steady tick before the finale may play at resolve. */
    private static final int RUN_CLEARANCE = 7;
    /** Pitch rise across the finale tick run. */
    private static final float RUN_PITCH = 0.08f;

    private ChronoCues() {}

    static void started(ClientLevel level, ChronoFxPayload p) {
        // Plays at the payload position with unit volume and pitch.
        ChronoSounds.stop().playLocal(level, p.pos(), 1f, 1f);
    }

    static void tick(ClientLevel level) {
        for (ChronoFxClient.Effect e : ChronoFxClient.effects(ChronoFxPayload.Kind.TIME_STOP)) {
            if (e.ended()) {
                // Ended effects are still visited every tick; the flag keeps resume to a single
                // call.
                if (!e.resumed) {
                    e.resumed = true;
                    resume(level, e);
                }
                continue;
            }
            // A negative resolve means the field has not resolved yet.
            if (e.resolve < 0) {
                // Steady ticks while the field holds.
                if (ChronoTimeStop.steadyTick(ChronoFxClient.now() - e.start)) {
                    ChronoSounds.tickTower().playLocal(level, e.pos, 1f, 1f);
                    e.lastSteady = ChronoFxClient.now();
                }
                continue;
            }

            int r = ChronoFxClient.now() - e.resolve; // ticks since resolve
            // Compared for equality, so the swell starts only on that exact tick; swellAt()
            // evaluates to 1, which is the tick after resolve.
            if (r == swellAt()) e.swell = playSwell(e.pos);

            finaleTicks(level, e, r);
        }
    }

    /** Called when the field resolves: plays the first finale tick and swell if due now. */
    static void resolved(ClientLevel level, ChronoFxClient.Effect e) {
        // The finale tick at offset 0 is skipped when a steady tick played fewer than 7 ticks ago.
        if (ChronoFxClient.now() - e.lastSteady >= RUN_CLEARANCE) finaleTicks(level, e, 0);
        if (swellAt() == 0) e.swell = playSwell(e.pos);
    }

    private static void finaleTicks(ClientLevel level, ChronoFxClient.Effect e, int r) {
        int[] ticks = ChronoTimeStop.FINALE_TICKS;
        // Every offset equal to r plays; a repeated offset would play twice.
        for (int i = 0; i < ticks.length; i++) {
            if (ticks[i] != r) continue;
            // Pitch rises evenly from 1.0 at the first offset to 1.08 at the last, so with five
            // offsets the third plays at 1.04; the max(1, ...) guards a one-entry array against
            // division by zero.
            float pitch = 1f + RUN_PITCH * i / Math.max(1, ticks.length - 1);
            ChronoSounds.tickTower().playLocal(level, e.pos, 1f, pitch);
        }
    }

    /** Ticks after resolve at which the swell starts. */
    private static int swellAt() {
        // Evaluates to 1.
        return Math.max(0, 15 - Math.round(14f));
    }

    private static SoundInstance playSwell(Vec3 pos) {
        // Only the first layer of the swell is played, with its volume capped at 1.
        ChronoSounds.Layer swell = ChronoSounds.resumeSwell().layers().get(0);
        SoundInstance sound = new SimpleSoundInstance(swell.sound().get(),
            SoundSource.PLAYERS, Math.min(1f, swell.volume()), swell.pitch(),
            SoundInstance.createUnseededRandom(), pos.x, pos.y, pos.z);
        // The instance is returned and stored on the effect so resume() can stop it.
        Minecraft.getInstance().getSoundManager().play(sound);
        return sound;
    }

    private static void resume(ClientLevel level, ChronoFxClient.Effect e) {
        // The swell is stopped before the release so the two do not overlap.
        if (e.swell != null) {
            Minecraft.getInstance().getSoundManager().stop(e.swell);
            e.swell = null;
        }

        FilmBurnEnding.released(level, e);

        // Louder with more impacts recorded during the stop.
        int hits = ChronoFxClient.impactsOf(e);
        // No held-hits sound when no impacts were recorded.
        if (hits > 0) {
            float volume = Mth.clamp(HITS_BASE + HITS_PER * (hits - 1), 0f, HITS_MAX);
            ChronoSounds.heldHits().playLocal(level, e.pos, volume, 1f);
        }
    }
}
