package com.fensaro.awakened.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SelectMusicEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client sound ducking. Each {@link Source} is ticked once a client tick and gives a gain per sound; a sound's
 * volume is multiplied by the gain of every source. A one-shot sound that starts while it is ducked plays through
 * a wrapper the engine re-reads every tick, so its volume follows the sources live, back up to full. Music and
 * records are left unwrapped (their players track the instance itself); while any source holds the music, no new
 * track starts.
 */
public final class SoundDuck {

    /** One reason to duck. */
    public interface Source {
        /** Steps the source; true when its gains changed. */
        boolean tick(Minecraft mc);

        /** Gain for {@code sound}, 1 = untouched. */
        float gain(SoundInstance sound);

        /** Whether no new music may start. */
        default boolean holdsMusic() {
            return false;
        }
    }

    private static final List<Source> SOURCES = new CopyOnWriteArrayList<>();

    private SoundDuck() {
    }

    public static void add(Source source) {
        if (SOURCES.isEmpty()) {
            NeoForge.EVENT_BUS.addListener(SoundDuck::onClientTick);
            NeoForge.EVENT_BUS.addListener(SoundDuck::onPlaySound);
            NeoForge.EVENT_BUS.addListener(SoundDuck::onSelectMusic);
        }
        SOURCES.add(source);
    }

    private static float gain(SoundInstance sound) {
        float gain = 1f;
        for (Source source : SOURCES) gain *= source.gain(sound);
        return gain;
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // A changed gain needs no push: wrapped sounds read it again on their next tick.
        for (Source source : SOURCES) source.tick(mc);
    }

    private static void onPlaySound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        if (sound == null || sound instanceof TickableSoundInstance
                || sound.getSource() == SoundSource.MUSIC || sound.getSource() == SoundSource.RECORDS) return;
        // Only sounds starting under a duck are wrapped, so every other instance keeps its identity.
        if (gain(sound) < 1f) event.setSound(new Ducked(sound));
    }

    private static void onSelectMusic(SelectMusicEvent event) {
        for (Source source : SOURCES) {
            if (source.holdsMusic()) {
                event.overrideMusic(null);
                return;
            }
        }
    }

    /** A one-shot sound made tickable so its ducked volume is re-read every tick. */
    private record Ducked(SoundInstance inner) implements TickableSoundInstance {
        @Override public float getVolume() { return inner.getVolume() * gain(inner); }
        @Override public boolean isStopped() { return false; }
        @Override public void tick() { }
        @Override public Identifier getLocation() { return inner.getLocation(); }
        @Override public WeighedSoundEvents resolve(SoundManager manager) { return inner.resolve(manager); }
        @Override public Sound getSound() { return inner.getSound(); }
        @Override public int getDelay() { return inner.getDelay(); }
        @Override public SoundSource getSource() { return inner.getSource(); }
        @Override public boolean isLooping() { return inner.isLooping(); }
        @Override public boolean isRelative() { return inner.isRelative(); }
        @Override public float getPitch() { return inner.getPitch(); }
        @Override public double getX() { return inner.getX(); }
        @Override public double getY() { return inner.getY(); }
        @Override public double getZ() { return inner.getZ(); }
        @Override public Attenuation getAttenuation() { return inner.getAttenuation(); }
    }
}
