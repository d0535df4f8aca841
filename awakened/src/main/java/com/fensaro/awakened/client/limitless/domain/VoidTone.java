/*
 * A sound instance for VoidIntro's tone in the PLAYERS category. It is relative with a zero offset
 * and no attenuation, so it sounds at the listener at a steady volume; play builds one and hands
 * it to the sound manager.
 */
package com.fensaro.awakened.client.limitless.domain;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** A one-shot played at the listener, with no position in the world. */
final class VoidTone extends AbstractSoundInstance {
    private VoidTone(SoundEvent sound, float volume, float pitch) {
        super(sound, SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
        this.volume = volume;
        this.pitch = pitch;
        // Relative with coordinates 0, 0, 0 puts the sound at the listener wherever they move.
        relative = true;
        attenuation = Attenuation.NONE;
        x = y = z = 0;
    }

    static void play(Minecraft mc, SoundEvent sound, float volume, float pitch) {
        mc.getSoundManager().play(new VoidTone(sound, volume, pitch));
    }
}
