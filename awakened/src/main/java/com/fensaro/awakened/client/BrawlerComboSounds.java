/*
 * Plays the combo's sounds on the client: a pling on each hit whose pitch climbs a ladder, two
 * layered stingers on a tier-up, hurry ticks, a bass run when a combo drops, and an explosion with
 * a chord on cash-in. All playback goes through play, which does nothing without a local player.
 * Drop notes are delayed through a queue that is checked against a private counter, and that
 * counter advances only when BrawlerComboState calls tick() on unpaused client ticks. clear()
 * discards pending notes. Most sounds are gated by a client config toggle.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.content.brawler.BrawlerTuning;
import com.fensaro.awakened.core.net.BrawlerComboPayload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/** The rhythm of the brawl, by ear. */
public final class BrawlerComboSounds {

    /**
     * A sound waiting until the private tick counter reaches dueTick.
     */
    private record Scheduled(int dueTick, SoundEvent sound, float pitch, float volume) {
    }

    /**
     * Unordered; tick() scans every entry, so due sounds fire regardless of the order they were
     * added.
     */
    private static final List<Scheduled> QUEUE = new ArrayList<>();
    /**
     * Counts tick() calls, not game time. clear() leaves it alone, which is harmless because due
     * times are set relative to it.
     */
    private static int tick;

    private BrawlerComboSounds() {
    }

    private static boolean enabled() {
        return ClientConfig.BRAWLER_COMBO_SOUNDS.get();
    }

    private static void play(SoundEvent sound, float pitch, float volume) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing plays, and nothing fails, when there is no local player.
        if (mc.player == null) return;
        // forUI gives a non-positional sound, so it is heard at the same loudness wherever the
        // player stands.
        mc.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    private static void later(int ticks, SoundEvent sound, float pitch, float volume) {
        // tick() increments before it compares, so a delay of 0 fires on the next tick() call.
        QUEUE.add(new Scheduled(tick + ticks, sound, pitch, volume));
    }

    /** The ladder rises step by step, then alternates between its top two notes. */
    static float plingPitch(int count) {
        int[] ladder = BrawlerTuning.PLING_SEMITONES;
        // Count 2 maps to the first rung, which matches hit(), since it stays silent below 2.
        int step = count - 2;
        int last = ladder.length - 1;
        // With a ladder of five notes (last = 4), counts 2 to 6 climb through indexes 0 to 4, then
        // count 7 (step 5, odd) gives 3 and count 8 (step 6, even) gives 4, so it alternates
        // between the top two. A negative step is clamped to 0.
        int index = step <= last ? Math.max(0, step) : (step % 2 == 0 ? last : last - 1);
        // Converts semitones to a pitch ratio of 2^(n/12), so 12 semitones doubles the base pitch.
        return BrawlerTuning.PLING_BASE_PITCH * (float) Math.pow(2.0, ladder[index] / 12.0);
    }

    /** Flavor 0 plays quieter than the others. */
    public static void hit(int count, int flavor) {
        if (!enabled() || count < 2) return;
        // Only FLAVOR_FIST gets the fist volume; every other flavor shares the ability volume.
        float vol = flavor == BrawlerComboPayload.FLAVOR_FIST ? BrawlerTuning.PLING_VOL_FIST : BrawlerTuning.PLING_VOL_ABILITY;
        play(SoundEvents.NOTE_BLOCK_PLING.value(), plingPitch(count), vol);
        // Layers a knockback thud on each multiple of KNOCKBACK_EVERY; if that were 5, on counts
        // 5, 10, 15 and so on.
        if (count % BrawlerTuning.KNOCKBACK_EVERY == 0) {
            play(SoundEvents.PLAYER_ATTACK_KNOCKBACK, BrawlerTuning.KNOCKBACK_PITCH, BrawlerTuning.KNOCKBACK_VOL);
        }
    }

    public static void tierUp(int tier) {
        // With combo sounds off, tier-ups still play at half volume.
        float f = enabled() ? 1f : 0.5f;
        // Each known tier plays two sounds together. Any other tier value, including 0, plays
        // nothing.
        switch (tier) {
            case BrawlerTuning.TIER_BRAWL -> {
                play(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.4f, 1.0f * f);
                play(SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 1.0f * f);
            }
            case BrawlerTuning.TIER_RAMPAGE -> {
                play(SoundEvents.PLAYER_LEVELUP, 1.6f, 0.6f * f);
                play(SoundEvents.ANVIL_LAND, 1.5f, 0.4f * f);
            }
            case BrawlerTuning.TIER_SAVAGE -> {
                play(SoundEvents.ANVIL_LAND, 1.1f, 0.7f * f);
                play(SoundEvents.TRIDENT_THUNDER.value(), 1.5f, 0.4f * f);
            }
            case BrawlerTuning.TIER_UNCHAINED -> {
                play(SoundEvents.TOTEM_USE, 1.3f, 0.7f * f);
                play(SoundEvents.LIGHTNING_BOLT_IMPACT, 1.4f, 0.5f * f);
            }
            default -> {
            }
        }
    }

    public static void hurry() {
        if (!enabled()) return;
        play(SoundEvents.NOTE_BLOCK_HAT.value(), BrawlerTuning.HURRY_PITCH, BrawlerTuning.HURRY_VOL);
    }

    public static void drop(int ended) {
        // Combos shorter than DROP_SOUND_MIN end silently.
        if (!enabled() || ended < BrawlerTuning.DROP_SOUND_MIN) return;
        float[] pitches = BrawlerTuning.DROP_BASS_PITCH;
        for (int i = 0; i < pitches.length; i++) {
            // Note i is queued i × DROP_BASS_GAP_TICKS ticks ahead, so the notes step down the
            // array one gap apart.
            later(i * BrawlerTuning.DROP_BASS_GAP_TICKS, SoundEvents.NOTE_BLOCK_BASS.value(), pitches[i], 1.0f);
        }
        // The break sound plays immediately, ahead of even the first queued bass note.
        play(SoundEvents.ITEM_BREAK.value(), BrawlerTuning.DROP_BREAK_PITCH, 1.0f);
    }

    public static void cashIn() {
        if (!enabled()) return;
        play(SoundEvents.GENERIC_EXPLODE.value(), BrawlerTuning.CASH_IN_EXPLODE_PITCH, BrawlerTuning.CASH_IN_EXPLODE_VOL);
        for (float pitch : BrawlerTuning.CASH_IN_CHORD) {
            play(SoundEvents.NOTE_BLOCK_PLING.value(), pitch, 0.6f);
        }
    }

    static void tick() {
        // The counter advances before the scan, so entries queued with a delay of 0 on the
        // previous tick fire now.
        tick++;
        if (QUEUE.isEmpty()) return;
        // The iterator's remove is needed to drop entries while walking the list.
        java.util.Iterator<Scheduled> it = QUEUE.iterator();
        while (it.hasNext()) {
            Scheduled s = it.next();
            // Uses <= so overdue entries still fire, just late.
            if (s.dueTick <= tick) {
                play(s.sound, s.pitch, s.volume);
                it.remove();
            }
        }
    }

    static void clear() {
        QUEUE.clear();
    }
}
