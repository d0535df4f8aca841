package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** Stand-in for net.minecraft.client.resources.sounds.AbstractSoundInstance: the plain fields of a sound. */
public abstract class AbstractSoundInstance implements SoundInstance {
    protected final Identifier location;
    protected final SoundSource source;
    protected final RandomSource random;
    protected float volume = 1f, pitch = 1f;
    protected double x, y, z;
    protected boolean looping, relative;
    protected int delay;
    protected Sound sound;
    protected Attenuation attenuation = Attenuation.LINEAR;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this.location = sound.location();
        this.source = source;
        this.random = random;
    }

    @Override public Identifier getLocation() { return location; }
    /**
     * This stub ignores the manager and always makes one sound at the event's own id. The real
     * method looks the event up in the manager, picks a weighted sound, and falls back to an empty
     * sound when the event is unknown.
     */
    @Override public WeighedSoundEvents resolve(SoundManager manager) {
        WeighedSoundEvents events = new WeighedSoundEvents(location);
        sound = events.getSound();
        return events;
    }
    @Override public Sound getSound() { return sound; }
    @Override public int getDelay() { return delay; }
    @Override public SoundSource getSource() { return source; }
    @Override public boolean isLooping() { return looping; }
    @Override public boolean isRelative() { return relative; }
    @Override public float getVolume() { return volume; }
    @Override public float getPitch() { return pitch; }
    @Override public double getX() { return x; }
    @Override public double getY() { return y; }
    @Override public double getZ() { return z; }
    @Override public Attenuation getAttenuation() { return attenuation; }
}
