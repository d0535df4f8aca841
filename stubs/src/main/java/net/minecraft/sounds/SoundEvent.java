package net.minecraft.sounds;

/** Stand-in for net.minecraft.sounds.SoundEvent, the host's class of that name: only what the mod calls. */
public class SoundEvent {
}
