package net.minecraft.sounds;

/** Stand-in for net.minecraft.sounds.SoundSource: the volume channels sounds play on. */
public enum SoundSource {
    MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE
}
