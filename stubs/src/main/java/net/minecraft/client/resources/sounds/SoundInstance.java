package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** Stand-in for net.minecraft.client.resources.sounds.SoundInstance: a sound to play and where. */
public interface SoundInstance {
    static RandomSource createUnseededRandom() { return RandomSource.create(); }

    Identifier getLocation();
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
