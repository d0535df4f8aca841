package com.fensaro.awakened.client;

import com.fensaro.awakened.content.AwakenedSounds;
import com.fensaro.awakened.content.pyrokinetic.FlameTone;
import com.fensaro.awakened.content.pyrokinetic.PyroBeamSounds;
import com.fensaro.awakened.core.AwId;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;

/// The beam's audio: looping layers that follow the beam clock's ramp, plus
/// a texture layer of combustion cues (pops, gouts and surges) and, at full
/// ramp, a periodic throb. Texture cues are paced on age-derived windows
/// with entity-seeded offsets, so different casters do not fire in lockstep.
public final class PyroBeamSound {

     /**
      * One window every 8 ticks: at most one texture cue per window.
      */
     private static final int TEXTURE_WINDOW = 8;
     /**
      * 560 per mille, so about 56% of windows fire a cue.
      */
     private static final int TEXTURE_CHANCE_PER_MILLE = 560;
     private static final int THROB_INTERVAL = 10;

    private PyroBeamSound() {}

    public static void register(IEventBus gameBus) {
        Identifier trigger = AwId.of("flame_beam");
        PyroLoopSound.register(gameBus, trigger, PyroBeamClock::ramp, true, PyroBeamSound::texture,
                // Body hiss, a fuller layer arriving past 0.55 ramp, and a blue-heat-only layer
                new PyroLoopSound.Layer(AwakenedSounds.FLAME_BEAM_LOOP, 0.36F, 1.0F, 0.12F, 0.55F).tail(10),
                new PyroLoopSound.Layer(AwakenedSounds.FLAME_BEAM_FULL, 0.28F, 0.95F, 0.0F, 0.0F).arrivesAt(0.55F).tail(14),
                new PyroLoopSound.Layer(AwakenedSounds.FLAME_BEAM_BLUE, 0.16F, 1.0F).blueOnly());
    }

    private static void texture(LivingEntity rider, float ramp, FlameTone tone) {
        long age = PyroBeamClock.age(rider);
        if (age < 0) return;
        float body = 0.75F + 0.25F * ramp;
        // The hash stays the same for every tick of a window, so the offset and the fire decision
        // are fixed per window and differ between entity ids.
        int h = mix((int) (age / TEXTURE_WINDOW), rider.getId());
        // The low byte picks the firing tick. For example, byte 13 gives 13 % 8 = 5, so tick 5 of
        // the window fires.
        boolean onTick = age % TEXTURE_WINDOW == (h & 0xFF) % TEXTURE_WINDOW;
        boolean speaks = (h >>> 8 & 0x3FF) % 1000 < TEXTURE_CHANCE_PER_MILLE;
        if (onTick && speaks) {
            // Voice 0-4 is a pop, 5-7 a gout and 8-9 a surge, roughly 50/30/20 percent.
            int voice = (h >>> 18) % 10;
            float jitter = (h >>> 22 & 0xFF) / 255F;
            PyroBeamSounds.Cue cue = voice < 5  ? PyroBeamSounds.POP
                    : voice < 8  ? PyroBeamSounds.GOUT
                    : PyroBeamSounds.SURGE;
            PyroLoopSound.oneShot(rider, cue.sound().get(), cue.volume() * body, cue.pitchAt(jitter), tone);
        }
        // The throb only plays at full ramp, on ages divisible by 10.
        if (ramp >= 1F && age % THROB_INTERVAL == 0L) {
            float jitter = (mix((int) age, rider.getId()) >>> 4 & 0xFF) / 255F;
            PyroBeamSounds.Cue throb = PyroBeamSounds.THROB;
            PyroLoopSound.oneShot(rider, throb.sound().get(), throb.volume(), throb.pitchAt(jitter), tone);
        }
    }

    /**
     * The result is masked to 31 bits, so every shift-and-modulo above gives a non-negative value.
     */
    private static int mix(int window, int salt) {
        int h = window * 0x9E3779B1 ^ salt * 0x85EBCA6B;
        h ^= h >>> 15;
        h *= 0xC2B2AE35;
        h ^= h >>> 13;
        return h & 0x7FFFFFFF;
    }
}
