package com.fensaro.awakened.content.pyrokinetic;

import com.fensaro.awakened.content.AwakenedSounds;
import com.fensaro.awakened.core.caster.Caster;

import java.util.function.Supplier;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * The flame beam's sound cue tables. Each table is played through {@link #play}, which routes every
 * cue through {@link PyroFlames#sound}. Sounds are resolved through {@link Supplier}s so registry
 * entries can be named before they are registered.
 */
public final class PyroBeamSounds {
    /**
     * One cue in a table: a sound at a volume and pitch, with an optional pitch span
     * ({@code jitter}, see {@link #pitchAt}) and a volume gain ({@code rampGain}) added in
     * proportion to the ramp passed to {@link PyroBeamSounds#play}.
     */
    public record Cue(Supplier<SoundEvent> sound, float volume, float pitch, float jitter, float rampGain) {
        /** A fixed cue for an already-resolved sound. */
        public static Cue of(SoundEvent sound, float volume, float pitch) {
            // This wraps the resolved sound so both factories build the same supplier-backed cue.
            return of(() -> sound, volume, pitch);
        }

        /** A fixed cue that resolves its sound lazily. */
        public static Cue of(Supplier<SoundEvent> sound, float volume, float pitch) {
            // Fixed cues start with no pitch span and no ramp gain.
            return new Cue(sound, volume, pitch, 0f, 0f);
        }

        /** This cue with a pitch span of {@code range} at {@link #pitchAt}. */
        public Cue jitter(float range) {
            // This returns a new cue and leaves the original unchanged, so table entries can be
            // derived from one another.
            return new Cue(sound, volume, pitch, range, rampGain);
        }

        /** This cue gaining up to {@code gain} volume as the ramp climbs to 1. */
        public Cue ramps(float gain) {
            return new Cue(sound, volume, pitch, jitter, gain);
        }

        /** The pitch at position {@code u} along the jitter span. */
        public float pitchAt(float u) {
            // Example: POP at u = 1 gives 0.9 + 0.3 = 1.2; at u = 0 it is the base pitch.
            return pitch + jitter * u;
        }
    }

    /**
     * The class holds only constants and static helpers and is never instantiated.
     */
    private PyroBeamSounds() {
    }

    // --- beat tables -------------------------------------------------------------------------

    /** Ignition. */
    public static final Cue[] IGNITION = {
            Cue.of(AwakenedSounds.FLAME_BEAM_IGNITE, 0.43f, 1.0f)};

    /** Body hit: the impact sound layered with the vanilla burn. */
    public static final Cue[] BODY_HIT = {
            Cue.of(AwakenedSounds.FLAME_BEAM_IMPACT, 0.27f, 0.85f),
            Cue.of(SoundEvents.GENERIC_BURN, 0.35f, 0.9f)};

    /** Wall hit: the impact sound, quieter and at a higher pitch. */
    public static final Cue[] WALL_HIT = {
            Cue.of(AwakenedSounds.FLAME_BEAM_IMPACT, 0.22f, 1.15f)};

    /** Normal shutdown, louder as the ramp climbs. */
    public static final Cue[] SHUTDOWN = {
            Cue.of(AwakenedSounds.FLAME_BEAM_SHUTDOWN, 0.33f, 1.0f)
                    .ramps(0.3f)};

    /** Dry shutdown: a sputter. */
    public static final Cue[] SHUTDOWN_DRY = {
            Cue.of(AwakenedSounds.FLAME_BEAM_SPUTTER, 0.43f, 1.0f)};

    /** A crackle pop. */
    public static final Cue POP = Cue.of(AwakenedSounds.FLAME_BEAM_CRACKLE, 0.13f, 0.9f).jitter(0.3f);

    /** A gout of flame. */
    public static final Cue GOUT = Cue.of(AwakenedSounds.FLAME_BEAM_GOUT, 0.13f, 0.85f).jitter(0.25f);

    /** The gout sound at a lower pitch with a narrower span. */
    public static final Cue SURGE = Cue.of(AwakenedSounds.FLAME_BEAM_GOUT, 0.13f, 0.6f).jitter(0.15f);

    /** A throbbing pulse. */
    public static final Cue THROB = Cue.of(AwakenedSounds.FLAME_BEAM_THROB, 0.22f, 0.95f).jitter(0.1f);

    // --- placement ---------------------------------------------------------------------------

    /**
     * Plays every cue of {@code cues} at {@code at}: each cue's volume plus its ramp gain times
     * {@code ramp}, scaled by {@code scale}, at the cue's base pitch.
     */
    public static void play(Caster caster, Vec3 at, float ramp, float scale, FlameTone tone, Cue[] cues) {
        for (Cue cue : cues) {
            // The supplier is read on every play, so the sound must be registered before any cue
            // plays. Cues play in array order. Example: SHUTDOWN at ramp 1 and scale 1 plays at
            // 0.33 + 0.3 = 0.63 volume.
            PyroFlames.sound(caster, at, cue.sound().get(), (cue.volume() + cue.rampGain() * ramp) * scale,
                    cue.pitch(), tone);
        }
    }
}
