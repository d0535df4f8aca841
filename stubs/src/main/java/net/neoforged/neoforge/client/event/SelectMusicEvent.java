package net.neoforged.neoforge.client.event;

import net.minecraft.sounds.Music;
import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's SelectMusicEvent: listeners may replace the music to play (the host plays none). */
public class SelectMusicEvent extends Event {
    public SelectMusicEvent(Music music) {}

    public void overrideMusic(Music music) {}
}
