package net.minecraft.sounds;

/** Stand-in for net.minecraft.sounds.Music, the host's class of that name: only what the mod calls. */
public class Music {
}
