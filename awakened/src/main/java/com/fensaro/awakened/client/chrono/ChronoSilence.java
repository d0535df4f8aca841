/*
 * Cancels newly played client sounds while a time stop is silent or the view is frozen. register
 * hooks onPlaySound on the game event bus. Each play asks active, which combines ChronoView's
 * governing field with ChronoTimeStop's silence threshold. heard then lets selected sounds
 * through. Sounds that are already playing are not touched here.
 */
package com.fensaro.awakened.client.chrono;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

/** Mutes new sounds while time is stopped, except the ones that should still be heard. */
public final class ChronoSilence {
    private static final String KIT_PREFIX = "chrono.";

    private ChronoSilence() {}

    static void register(final IEventBus gameBus) {
        gameBus.addListener(ChronoSilence::onPlaySound);
    }

    public static boolean active() {
        final ChronoFxClient.Effect field = ChronoView.governing();
        // && binds tighter than ||, so frozen alone is enough, even when no field governs.
        return field != null && ChronoTimeStop.silent(field.age(0F)) || ChronoView.frozen();
    }

    private static void onPlaySound(final PlaySoundEvent event) {
        final SoundInstance sound = event.getSound();
        if (sound == null || !active() || heard(sound)) {
            return;
        }
        // Replacing the sound with null drops this play.
        event.setSound(null);
    }

    /** Tickable and looping sounds, player, master, music and record sounds, and this mod's chrono sounds stay audible. */
    private static boolean heard(final SoundInstance sound) {
        if (sound instanceof TickableSoundInstance || sound.isLooping()) {
            return true;
        }
        final SoundSource source = sound.getSource();
        if (source == SoundSource.PLAYERS || source == SoundSource.MASTER
                || source == SoundSource.MUSIC || source == SoundSource.RECORDS) {
            return true;
        }
        final Identifier id = sound.getLocation();
        // In the awakened namespace, only paths beginning with "chrono." pass.
        return "awakened".equals(id.getNamespace()) && id.getPath().startsWith(KIT_PREFIX);
    }
}
