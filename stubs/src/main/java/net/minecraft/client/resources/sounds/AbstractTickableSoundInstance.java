package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** Stand-in for net.minecraft.client.resources.sounds.AbstractTickableSoundInstance: a tickable sound that can stop itself. */
public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance implements TickableSoundInstance {
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        super(sound, source, random);
    }

    @Override public boolean isStopped() { return stopped; }
    /**
     * Unlike the game's class, which also clears looping here, this stub only sets stopped.
     */
    protected final void stop() { stopped = true; }
}
