package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** Stand-in for net.minecraft.client.resources.sounds.SoundInstance: a sound to play and where. */
public interface SoundInstance {
    static RandomSource createUnseededRandom() { return RandomSource.create(); }

    Identifier getLocation();
    /** Picks the sound file to play; called by the sound manager before the sound starts. */
    WeighedSoundEvents resolve(SoundManager manager);
    Sound getSound();
    int getDelay();
    SoundSource getSource();
    boolean isLooping();
    boolean isRelative();
    float getVolume();
    float getPitch();
    double getX();
    double getY();
    double getZ();
    Attenuation getAttenuation();

    enum Attenuation { NONE, LINEAR }
}
