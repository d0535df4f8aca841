package net.minecraft.sounds;

import net.minecraft.core.Holder;

/** Stand-in for net.minecraft.sounds.Music: a music track with its delays. */
public record Music(Holder<SoundEvent> event, int minDelay, int maxDelay, boolean replaceCurrentMusic) {
}
