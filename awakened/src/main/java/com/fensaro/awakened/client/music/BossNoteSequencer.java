package com.fensaro.awakened.client.music;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SelectMusicEvent;

/**
 * Drives the note-based boss themes: ticks every {@link BossTrack} on the client and silences the
 * regular music while any of them is playing.
 */
public final class BossNoteSequencer {

    private static final List<BossTrack> TRACKS = new ArrayList<>();

    private BossNoteSequencer() {}

    /** Register both listeners on the game bus and assemble the tracks. */
    public static void register(IEventBus gameBus) {
        // Tracks tick in the order they are added below.
        gameBus.addListener(BossNoteSequencer::onClientTick);
        gameBus.addListener(BossNoteSequencer::onSelectMusic);
        TRACKS.add(new VarkosTheme());
        TRACKS.add(new ArbiterTheme());
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // While paused, no track advances.
        if (mc.isPaused()) {
            return;
        }
        for (BossTrack track : TRACKS) {
            track.clientTick(mc);
        }
    }

    /** While any track is playing, no other music is selected. */
    private static void onSelectMusic(SelectMusicEvent event) {
        for (BossTrack track : TRACKS) {
            if (track.playing()) {
                // The first playing track suppresses selection; the rest need not be checked.
                event.overrideMusic(null);
                return;
            }
        }
    }
}
