package net.neoforged.neoforge.client.event;

import net.minecraft.sounds.Music;
import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's SelectMusicEvent: the music the client picked for the moment; listeners may replace it (null: none). */
public class SelectMusicEvent extends Event {
    private final Music original;
    private Music music;

    public SelectMusicEvent(Music music) { original = this.music = music; }

    public Music getOriginalMusic() { return original; }
    public Music getMusic() { return music; }
    public void setMusic(Music music) { this.music = music; }
    public void overrideMusic(Music music) { this.music = music; }
}
