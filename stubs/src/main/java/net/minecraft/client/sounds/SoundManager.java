package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Stand-in for net.minecraft.client.sounds.SoundManager: no audio; keeps what is playing (after PlaySoundEvent) until the host's tick ends it. */
public class SoundManager {
    public final List<SoundInstance> playing = new ArrayList<>();

    /** PlaySoundEvent first: a listener may replace the sound or drop it (null); the sound left is resolved and plays. */
    public void play(SoundInstance sound) {
        SoundInstance s = NeoForge.EVENT_BUS.post(new PlaySoundEvent(sound)).getSound();
        if (s == null) return;
        s.resolve(this);
        playing.add(s);
    }
    public void stop(SoundInstance sound) { playing.remove(sound); }
    public boolean isActive(SoundInstance sound) { return playing.contains(sound); }

    public void tick() {
        for (SoundInstance s : List.copyOf(playing)) if (s instanceof TickableSoundInstance t && !t.isStopped()) t.tick();
        playing.removeIf(s -> !(s instanceof TickableSoundInstance t) || t.isStopped());
    }
}
