package net.minecraft.sounds;

/** Stand-in for net.minecraft.sounds.SoundEvents, the host's class of that name: only what the mod calls. */
public class SoundEvents {
}
