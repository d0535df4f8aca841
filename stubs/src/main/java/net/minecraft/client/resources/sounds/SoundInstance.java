package net.minecraft.client.resources.sounds;

/** Stand-in for net.minecraft.client.resources.sounds.SoundInstance, the host's class of that name: only what the mod calls. */
public class SoundInstance {
}
