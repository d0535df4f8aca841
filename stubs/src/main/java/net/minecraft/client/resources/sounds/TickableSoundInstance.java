package net.minecraft.client.resources.sounds;

/** Stand-in for net.minecraft.client.resources.sounds.TickableSoundInstance: a sound updated every tick. */
public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();
    void tick();
}
