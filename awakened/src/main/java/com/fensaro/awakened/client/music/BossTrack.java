package com.fensaro.awakened.client.music;

import com.fensaro.awakened.client.ClientConfig;

import java.util.ArrayDeque;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * One boss theme on the shared engine.
 *
 * <p>The engine provides:
 * <ul>
 *   <li>engagement — the nearest living boss accepted by {@link #matches} within range, found by
 *       a periodic scan;</li>
 *   <li>distance attenuation — full gain within 16 blocks, fading down to 40% at the edge of
 *       range;</li>
 *   <li>the sound gate — {@link ClientConfig#BOSS_NOTE_MUSIC} turns the whole thing off;</li>
 *   <li>note playback at the player's position, remembering recent notes so {@link #cutAll} can
 *       stop them.</li>
 * </ul>
 *
 * <p>A track supplies how to pick its boss ({@link #matches}), what to play ({@link #play}), when
 * it has ended ({@link #finished}), and how to rewind ({@link #resetTrack}, called on
 * disengagement).
 */
public abstract class BossTrack implements NotePattern.NoteSink {

    /** Distance within which the piece plays at full gain. */
    private static final double FULL_RANGE = 16.0;

    /** Attenuation factor at the edge of range. */
    private static final float MIN_DUCK = 0.4f;

    /** Ticks between engagement scans while no boss is tracked. */
    private static final int RESCAN_TICKS = 10;

    /** How many recent notes are remembered for cutting. */
    private static final int MAX_RINGING = 24;

    /**
     * Squared so distance checks avoid square roots.
     */
    private final double rangeSq;
    private final float gain;

    private @Nullable LivingEntity boss;
    private boolean active;
    /**
     * Starts at 0, so the first tick without a boss scans at once.
     */
    private int rescanIn;
    private float volumeScale = 1f;

    private final ArrayDeque<SoundInstance> ringing = new ArrayDeque<>();

    /** Unity-gain piece. */
    protected BossTrack(double range) {
        this(range, 1f);
    }

    protected BossTrack(double range, float gain) {
        this.rangeSq = range * range;
        this.gain = gain;
    }

    /** Is this the theme's boss. */
    protected abstract boolean matches(LivingEntity entity);

    /**
     * One tick of the piece. {@code boss} is null when an engaged piece carries on without its
     * boss ({@link #holdsWithoutBoss}).
     */
    protected abstract void play(@Nullable LivingEntity boss);

    /** Has the piece wound down. */
    protected abstract boolean finished();

    /** Rewind to the initial state — called once per disengagement. */
    protected abstract void resetTrack();

    /** Whether an active piece keeps playing while no boss is tracked. */
    protected boolean holdsWithoutBoss() {
        return false;
    }

    final boolean playing() {
        return active && ownsSoundscape() && !finished();
    }

    /** Whether an active piece should silence the regular music. */
    protected boolean ownsSoundscape() {
        return true;
    }

    final void clientTick(Minecraft mc) {
        // Any of these disengages; the track resets only if it was active.
        if (mc.level == null || mc.player == null
                || !ClientConfig.BOSS_NOTE_MUSIC.get()
                || mc.player.isDeadOrDying()) {
            deactivate();
            return;
        }

        // The boss may have been removed, changed level, or left range since the last tick.
        if (boss != null && (boss.isRemoved() || boss.level() != mc.level
                || boss.distanceToSqr(mc.player) > rangeSq)) {
            boss = null;
        }
        // While no boss is tracked, the scan runs every 10 ticks.
        if (boss == null && --rescanIn <= 0) {
            rescanIn = RESCAN_TICKS;
            boss = scan(mc);
        }

        if (boss == null) {
            // Only a piece that was already active may continue without its boss.
            if (active && holdsWithoutBoss()) {
                play(null);
            } else {
                deactivate();
            }
            return;
        }

        active = true;
        volumeScale = duck(Math.sqrt(boss.distanceToSqr(mc.player)));
        // A finished piece stays active but silent; playing() is then false, so regular music may
        // return.
        if (!finished()) {
            play(boss);
        }
    }

    /** Re-arm on disengagement and forget the boss and the remembered notes. */
    private void deactivate() {
        if (active) {
            active = false;
            // Guarded by active, so resetTrack runs once per disengagement.
            resetTrack();
        }
        boss = null;
        ringing.clear();
    }

    private @Nullable LivingEntity scan(Minecraft mc) {
        LivingEntity best = null;
        // Starting at rangeSq excludes bosses out of range. The <= lets a later boss at equal
        // distance win.
        double bestSq = rangeSq;
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof LivingEntity l && !l.isRemoved() && matches(l)) {
                double sq = l.distanceToSqr(mc.player);
                if (sq <= bestSq) {
                    best = l;
                    bestSq = sq;
                }
            }
        }
        return best;
    }

    /** Full gain up to {@link #FULL_RANGE}, then linearly down to {@link #MIN_DUCK} at range. */
    private float duck(double distance) {
        double range = Math.sqrt(rangeSq);
        if (distance <= FULL_RANGE) {
            return 1f;
        }
        // Range 48 at distance 32 gives t = 0.5 and a scale of 0.7. max(1, ...) guards ranges of
        // 17 or less.
        float t = (float) ((distance - FULL_RANGE) / Math.max(1d, range - FULL_RANGE));
        return 1f - (1f - MIN_DUCK) * Math.min(1f, t);
    }

    @Override
    public final void note(Holder<SoundEvent> instrument, int semitone, float volume) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        // Played at the player, so loudness follows volumeScale rather than where the boss stands.
        SimpleSoundInstance sound = new SimpleSoundInstance(instrument.value(), SoundSource.RECORDS,
                volume * gain * volumeScale, Notes.pitch(semitone),
                SoundInstance.createUnseededRandom(),
                mc.player.getX(), mc.player.getY(), mc.player.getZ());
        mc.getSoundManager().play(sound);
        ringing.addLast(sound);
        // Only the latest 24 notes can be cut; older ones ring out.
        while (ringing.size() > MAX_RINGING) {
            ringing.removeFirst();
        }
    }

    /** Stop every remembered note. */
    protected final void cutAll() {
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        for (SoundInstance n : ringing) {
            sounds.stop(n);
        }
        ringing.clear();
    }
}
