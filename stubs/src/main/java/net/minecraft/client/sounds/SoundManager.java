package net.minecraft.client.sounds;

/** Stand-in for net.minecraft.client.sounds.SoundManager, the host's class of that name: only what the mod calls. */
public class SoundManager {
}
