/*
 * Chooses one of four cue sets from a lab value and plays its cues. Loops are held on an entity
 * through LoopSound under numbered keys, while pulses and one-shots go through Fx.sound. Callers
 * supply a tick count and a progress value, which blends each layer's volume and pitch linearly
 * between its two ends. charging and flying keep their loops alive on each call, and chargeEnded
 * and gone stop them. The set is read again on every call, so changing the lab value mid-cast
 * changes every later cue. Stopping clears keys by index alone, so loops started under one set are
 * still stopped after a switch.
 */
package com.fensaro.awakened.content.limitless.purple;

import com.fensaro.awakened.content.AwakenedSounds;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Lab;
import com.fensaro.awakened.core.LoopSound;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The sounds of the technique, in several sets that can be switched at runtime. Which set is live
 * is the {@code limitless.purple.sound_set} lab parameter.
 */
public final class PurpleVoices {

    /** Which set of sounds plays every cue: {@code 0} to {@code 3}. */
    public static final Lab.Value SET = Lab.SERVER.def("limitless.purple.sound_set", 0.0, 0.0, 3.0, 1.0);

    /** Most layers a role may hold; this many loop keys are stopped per role. */
    private static final int MAX_LAYERS = 4;

    /**
     * Role prefixes; keep and stop append the layer index, giving keys such as
     * "limitless.purple.charge.0" and "limitless.purple.charge.1". Because each role has its own
     * prefix, stopping flight loops never touches grind loops.
     */
    private static final String KEY_CHARGE = "limitless.purple.charge.";
    private static final String KEY_FLIGHT = "limitless.purple.flight.";
    private static final String KEY_GRIND = "limitless.purple.grind.";
    /** Grinding below this is too faint to be worth holding a note over. */
    private static final float GRIND_FLOOR = 0.03f;

    /** One layer: a loop when {@code every} is 0, else a pulse every that many ticks, blended by {@code u}. */
    record Layer(Supplier<SoundEvent> sound,
                 float v0, float v1,
                 float p0, float p1,
                 int every) {

        /**
         * Linear blend: u = 0 gives v0 and u = 1 gives v1. For example, v0 = 0.35, v1 = 1 and u =
         * 0.5 give 0.675.
         */
        float volume(float u) { return v0 + (v1 - v0) * u; }
        float pitch(float u) { return p0 + (p1 - p0) * u; }
    }

    /** One one-shot, played on its own. */
    record Shot(Supplier<SoundEvent> sound, float volume, float pitch) {}

    /** One complete set of cues for the technique. */
    record Voice(List<Layer> charge, List<Shot> ready, List<Shot> release,
                 List<Layer> flight, List<Layer> grind, List<Shot> end,
                 List<Shot> after, int afterDelay) {}

    // --- Builders, so the sets below read as what they are. ------------------------------------

    private static Layer loop(Supplier<SoundEvent> sound,
                              float startVolume, float endVolume,
                              float startPitch, float endPitch) {
        // An every value of 0 is what marks a layer as a held loop rather than a pulse.
        return new Layer(sound, startVolume, endVolume, startPitch, endPitch, 0);
    }

    private static Layer pulse(Supplier<SoundEvent> sound, float volume, float pitch, int every) {
        // A pulse's volume ramps from 0 up to the given volume as u rises, while its pitch stays
        // fixed. For example, a volume of 0.8 at u = 0.5 plays at 0.4.
        return new Layer(sound, 0f, volume, pitch, pitch, every);
    }

    private static Shot shot(Supplier<SoundEvent> sound, float volume, float pitch) {
        return new Shot(sound, volume, pitch);
    }

    /** Wraps a vanilla sound as a supplier, like the mod's own sounds. */
    private static Supplier<SoundEvent> vanilla(SoundEvent sound) {
        // The lambda captures the event, which lets vanilla sounds fill the same Supplier slots as
        // the mod's registered sounds.
        return () -> sound;
    }

    private static final Supplier<SoundEvent> PORTAL = vanilla(SoundEvents.PORTAL_AMBIENT);
    private static final Supplier<SoundEvent> BEACON = vanilla(SoundEvents.BEACON_AMBIENT);
    private static final Supplier<SoundEvent> POWER = vanilla(SoundEvents.BEACON_POWER_SELECT);
    private static final Supplier<SoundEvent> CRUMBLE = vanilla(SoundEvents.DEEPSLATE_BREAK);

    /** Indexed by {@code SET}. */
    private static final List<Voice> SETS = List.of(
            // One: the bespoke voice, layered with portal, beacon and warden sounds.
            new Voice(
                    List.of(loop(AwakenedSounds.PURPLE_CHARGE, 0.35f, 1f, 0.6f, 1.3f),
                            loop(PORTAL, 0.2f, 0.6f, 0.5f, 1f)),
                    List.of(shot(AwakenedSounds.PURPLE_READY, 1f, 1f),
                            shot(POWER, 0.8f, 0.5f)),
                    List.of(shot(AwakenedSounds.PURPLE_RELEASE, 0.8f, 1f),
                            shot(vanilla(SoundEvents.WARDEN_SONIC_BOOM), 0.45f, 0.5f)),
                    List.of(loop(AwakenedSounds.PURPLE_ROAR, 1f, 1f, 1f, 0.85f),
                            loop(BEACON, 0.6f, 0.6f, 0.55f, 0.5f)),
                    List.of(loop(AwakenedSounds.PURPLE_ERASE, 0f, 0.85f, 1f, 1f)),
                    List.of(shot(AwakenedSounds.PURPLE_END, 1f, 1f)),
                    List.of(), 0),
            // Two: the bespoke voice alone. One cue, one voice, no echoes.
            new Voice(
                    List.of(loop(AwakenedSounds.PURPLE_CHARGE, 0.4f, 1f, 0.6f, 1.3f)),
                    List.of(shot(AwakenedSounds.PURPLE_READY, 1f, 1f)),
                    List.of(shot(AwakenedSounds.PURPLE_RELEASE, 1f, 1f)),
                    List.of(loop(AwakenedSounds.PURPLE_ROAR, 1f, 1f, 1.05f, 0.85f)),
                    List.of(loop(AwakenedSounds.PURPLE_ERASE, 0f, 1f, 1f, 1f)),
                    List.of(shot(AwakenedSounds.PURPLE_END, 1f, 1f)),
                    List.of(), 0),
            // Three: vanilla sounds only.
            new Voice(
                    List.of(loop(PORTAL, 0.3f, 0.8f, 0.5f, 1.2f),
                            loop(BEACON, 0f, 0.9f, 0.6f, 1.6f),
                            loop(vanilla(SoundEvents.WARDEN_SONIC_CHARGE), 0.2f, 1f, 0.5f, 0.8f)),
                    List.of(shot(POWER, 1f, 0.5f),
                            shot(vanilla(SoundEvents.RESPAWN_ANCHOR_CHARGE), 1f, 0.5f)),
                    List.of(shot(vanilla(SoundEvents.WARDEN_SONIC_BOOM), 0.8f, 0.5f),
                            shot(SoundEvents.GENERIC_EXPLODE::value, 0.6f, 0.5f)),
                    List.of(loop(vanilla(SoundEvents.RAVAGER_ROAR), 0.7f, 0.7f, 0.5f, 0.45f),
                            loop(vanilla(SoundEvents.ELYTRA_FLYING), 1f, 1f, 0.5f, 0.5f),
                            loop(BEACON, 0.6f, 0.6f, 0.5f, 0.5f)),
                    List.of(pulse(CRUMBLE, 0.8f, 0.5f, 4)),
                    List.of(shot(vanilla(SoundEvents.CONDUIT_DEACTIVATE), 1f, 0.5f)),
                    List.of(), 0),
            // Four: a quiet build, a heartbeat release, no end cue and a delayed aftermath.
            new Voice(
                    List.of(loop(AwakenedSounds.PURPLE_CHARGE, 0.15f, 0.5f, 0.5f, 1f)),
                    List.of(shot(vanilla(SoundEvents.BREEZE_INHALE), 0.5f, 0.5f)),
                    List.of(shot(vanilla(SoundEvents.WARDEN_HEARTBEAT), 0.9f, 0.5f)),
                    List.of(loop(AwakenedSounds.PURPLE_ROAR, 0.1f, 0.9f, 0.6f, 0.5f)),
                    List.of(loop(AwakenedSounds.PURPLE_ERASE, 0f, 1f, 0.9f, 0.9f),
                            pulse(CRUMBLE, 1f, 0.5f, 5)),
                    List.of(),
                    List.of(shot(AwakenedSounds.PURPLE_AFTERMATH, 1f, 1f)),
                    15));

    private PurpleVoices() {}

    /** Calling this loads the class, which defines {@link #SET}. */
    static void preloadLabKeys() {}

    private static Voice voice() {
        // Clamping sends an out-of-range lab value to the nearest set. Index 0 is the first set in
        // SETS.
        return SETS.get(Math.clamp(SET.getI(), 0, SETS.size() - 1));
    }

    // --- Cues. ----------------------------------------------------------------------------------

    /** Charge layers swell over 50 ticks on the caster; the ready cue plays at tick 50. */
    static void charging(ServerLevel level, Entity caster, int ticks, float gain) {
        Voice v = voice();
        // u reaches 1 at tick 50 and stays there. At tick 25 it is 0.5, so the first set's charge
        // loop plays at volume 0.675 and pitch 0.95, times gain.
        float u = Math.min(1f, ticks / 50f);
        keep(caster, KEY_CHARGE, v.charge(), u, ticks, gain);
        // The ready cue needs ticks to equal exactly 50; a call sequence that skips 50 never plays
        // it.
        if (ticks == 50) play(level, caster.position(), v.ready());
    }

    /** A heartbeat that grows louder and lower with each beat. */
    static void beat(ServerLevel level, Entity caster, int beat) {
        // Beat 0 gives volume 0.6 and pitch 0.6; beat 4 gives volume 1.2 and pitch 0.5. This cue
        // is the same whichever set is live.
        float k = beat / 4f;
        Fx.sound(level, caster.position(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS,
                0.6f + 0.6f * k, 0.6f - 0.1f * k);
    }

    static void chargeEnded(ServerLevel level, Entity caster, boolean fired) {
        // The charge loops stop in both outcomes. Only a fired charge plays the set's release; a
        // cancelled one always plays the beacon-off sound, whatever the set.
        stop(caster, KEY_CHARGE);
        if (fired) play(level, caster.position(), voice().release());
        else Fx.sound(level, caster.position(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.6f, 1.4f);
    }

    /** Flight layers follow progress; grind layers play only above {@link #GRIND_FLOOR}. */
    static void flying(PurpleSphereEntity sphere, float progress, float grind, int tick) {
        Voice v = voice();
        keep(sphere, KEY_FLIGHT, v.flight(), progress, tick, 1f);
        // At or below the floor, keep is skipped, so the grind layers are not refreshed on that
        // tick.
        if (grind > GRIND_FLOOR) keep(sphere, KEY_GRIND, v.grind(), grind, tick, 1f);
    }

    static void gone(ServerLevel level, PurpleSphereEntity sphere) {
        stop(sphere, KEY_FLIGHT);
        stop(sphere, KEY_GRIND);
        // The fourth set has an empty end list, so for it this stops the loops and plays nothing.
        play(level, sphere.position(), voice().end());
    }

    /** Plays the after cue once, midway between the merge point and the sphere. */
    static void after(ServerLevel level, PurpleSphereEntity sphere, int since) {
        Voice v = voice();
        // The after cue fires only on the call where since equals afterDelay, which is tick 15 for
        // the fourth set. The other sets have empty after lists, so their delay of 0 does nothing.
        if (since == v.afterDelay() && !v.after().isEmpty())
            play(level, sphere.merge().add(sphere.position()).scale(0.5), v.after());
    }

    // --- Plumbing. ----------------------------------------------------------------------------

    private static void keep(Entity anchor, String key, List<Layer> layers, float u, int tick, float gain) {
        for (int i = 0; i < layers.size(); i++) {
            Layer l = layers.get(i);
            if (l.every() == 0) {
                // The key for each layer is the prefix plus its index, so repeated calls refresh
                // the same loop, and stop's index range reaches it later.
                LoopSound.keep(anchor, key + i, l.sound().get(), SoundSource.PLAYERS,
                        l.volume(u) * gain, l.pitch(u));
            } else if (tick % l.every() == 0 && anchor.level() instanceof ServerLevel level) {
                Fx.sound(level, anchor.position(), l.sound().get(), SoundSource.PLAYERS,
                        l.volume(u) * gain, l.pitch(u));
            }
        }
    }

    private static void stop(Entity anchor, String key) {
        // All MAX_LAYERS keys are stopped even when the live set has fewer layers, so loops
        // started under a larger set before a switch are still cleared.
        for (int i = 0; i < MAX_LAYERS; i++) LoopSound.stop(anchor, key + i);
    }

    private static void play(ServerLevel level, Vec3 at, List<Shot> shots) {
        // Every shot in the list plays at once at the same point, each with its own fixed volume
        // and pitch.
        for (Shot s : shots) Fx.sound(level, at, s.sound().get(), SoundSource.PLAYERS, s.volume(), s.pitch());
    }
}
