package com.fensaro.awakened.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Takes the piling-up out of many identical sounds landing at once.
 *
 * <p>Nearby voices of the same sound are absorbed into a single one, at their
 * average point and the loudest level, with the extras adding a capped, sublinear
 * volume swell: the merged sound stays clearly louder than a single one without
 * stacking up.
 *
 * Sounds queued inside a server tick are released when the tick ends; sounds
 * from outside a tick are released by a task scheduled on the server. Stopping
 * the server discards whatever is still pending.
 */
public final class SoundMixer {

    /** Voices within this many blocks of a same-sound voice merge into it. */
    static final double MERGE_RADIUS = 6.0;

    /**
     * And merge only if they'd otherwise be the *same note*: voices whose
     * pitches differ by more than this stay separate.
     */
    static final float MERGE_PITCH = 0.05f;

    /**
     * Volume earned by each extra voice merged into one: sublinear, and capped
     * by {@link #MERGE_VOLUME_CAP}.
     */
    static final float MERGE_VOLUME_STEP = 0.15f;

    /**
     * The swell multiplier is 1 + 0.15 per extra voice, limited to this value. Four voices give
     * 1.45x, and five or more all give 1.5x.
     */
    static final float MERGE_VOLUME_CAP = 1.5f;

    /**
     * Random pitch spread applied to non-tonal voices when they are sent.
     * Tonal sounds are exempt and keep their exact pitch.
     */
    static final float PITCH_JITTER = 0.04f;

    private SoundMixer() {
    }

    /**
     * Pending voices in arrival order. A new sound merges into the first voice that absorbs it, so
     * the earlier voice wins when several qualify.
     */
    private static final List<Voice> PENDING = new ArrayList<>();
    /**
     * Keyed by SoundEvent identity, not equality, so each instance is classified once.
     */
    private static final Map<SoundEvent, Boolean> TONAL = new IdentityHashMap<>();

    private static boolean registered;
    private static boolean inTick;
    private static boolean flushQueued;

    /**
     * Queue one sound with the mixer. Inside a server tick it merges with voices
     * already pending and goes out when the tick ends; outside one a deferred
     * flush is scheduled on the server. The tick and server-stop listeners
     * register on first use, and stopping the server clears the pending list.
     */
    public static void play(ServerLevel level, Vec3 pos, SoundEvent sound, SoundSource source, float volume,
            float pitch) {
        ensureRegistered();
        queue(level, pos, sound, source, volume, pitch);
        // At most one deferred flush is queued at a time. Outside a tick, every play before that
        // task runs shares it, so those sounds can still merge.
        if (!inTick && !flushQueued) {
            flushQueued = true;
            level.getServer().execute(() -> {
                // Cleared before flushing, so a play made after this point schedules a flush of
                // its own.
                flushQueued = false;
                flush();
            });
        }
    }

    private static void queue(ServerLevel level, Vec3 pos, SoundEvent sound, SoundSource source, float volume,
            float pitch) {
        for (Voice voice : PENDING) {
            if (voice.absorbs(level, pos, sound, source, pitch)) {
                voice.add(pos, volume, pitch);
                return;
            }
        }
        PENDING.add(new Voice(level, sound, source, pos, volume, pitch));
    }

    private static synchronized void ensureRegistered() {
        if (registered) {
            return;
        }
        registered = true;
        // While this is set, plays only queue, and the Post listener below sends them.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Pre e) -> inTick = true);
        // Lowest, so the flush runs after every gameplay listener at this phase.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (ServerTickEvent.Post e) -> {
            inTick = false;
            flush();
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            inTick = false;
            flushQueued = false;
            // Nothing pending outlives a stopped server. Registration stays in place, so a later
            // server in the same process reuses these listeners instead of adding them twice.
            PENDING.clear();
        });
    }

    private static void flush() {
        if (PENDING.isEmpty()) {
            return;
        }
        // The batch is copied and the list emptied before sending, so anything queued during
        // send() lands in a fresh list rather than the one being iterated.
        List<Voice> batch = new ArrayList<>(PENDING);
        PENDING.clear();
        for (Voice voice : batch) {
            voice.send();
        }
    }

    /**
     * Sounds whose pitch *is* the signal, sent at their exact pitch instead of
     * being jittered. Membership is decided by sound-event path: note blocks,
     * bells, and the two single tonal reward events. Results are cached per
     * sound event.
     */
    private static boolean tonal(SoundEvent sound) {
        return TONAL.computeIfAbsent(sound, s -> {
            var key = BuiltInRegistries.SOUND_EVENT.getKey(s);
            // An event with no registry key counts as non-tonal, and that result is cached too.
            if (key == null) {
                return false;
            }
            String path = key.getPath();
            return path.startsWith("block.note_block.")
                    || path.startsWith("block.bell.")
                    || path.equals("entity.player.levelup")
                    || path.equals("entity.experience_orb.pickup");
        });
    }

    /** One pending voice and the cluster it has absorbed. */
    private static final class Voice {

        private final ServerLevel level;
        private final SoundEvent sound;
        private final SoundSource source;
        private final Vec3 anchor;
        private double sumX;
        private double sumY;
        private double sumZ;
        private int copies;
        private float loudest;
        private float pitch;

        Voice(ServerLevel level, SoundEvent sound, SoundSource source, Vec3 pos, float volume, float pitch) {
            this.level = level;
            this.sound = sound;
            this.source = source;
            // Distance is always measured from the first voice's position, never from the running
            // average. Members therefore sit within MERGE_RADIUS of the anchor but can be up to
            // twice that apart from each other.
            this.anchor = pos;
            this.pitch = pitch;
            add(pos, volume, pitch);
        }

        /** Same level, same sound and source, nearly the same note, close enough to the anchor. */
        boolean absorbs(ServerLevel level, Vec3 pos, SoundEvent sound, SoundSource source, float pitch) {
            // The level, sound and source must be the same instances. The pitch compared is the
            // loudest voice's pitch, which can change as louder voices join.
            return this.level == level
                    && this.sound == sound
                    && this.source == source
                    && Math.abs(this.pitch - pitch) <= MERGE_PITCH
                    && anchor.distanceToSqr(pos) <= MERGE_RADIUS * MERGE_RADIUS;
        }

        void add(Vec3 pos, float volume, float pitch) {
            sumX += pos.x;
            sumY += pos.y;
            sumZ += pos.z;
            copies++;
            // loudest starts at 0, so the copies == 1 branch lets the first voice set it even at
            // zero volume. Ties keep the earlier voice's pitch.
            if (volume > loudest || copies == 1) {
                loudest = volume;
                this.pitch = pitch;
            }
        }

        void send() {
            // With a loudest voice of 0.8 and 3 copies, the volume is 0.8 × 1.3 = 1.04.
            float volume = loudest * Math.min(MERGE_VOLUME_CAP, 1f + MERGE_VOLUME_STEP * (copies - 1));
            // Tonal sounds keep the exact pitch of their loudest voice; the
            // rest get a little random spread.
            float played = tonal(sound) ? pitch
                    : pitch * (1f + (level.getRandom().nextFloat() * 2f - 1f) * PITCH_JITTER);
            // copies is at least 1 from the constructor, so the average is always defined. A null
            // player means no listener is excluded.
            level.playSound(null, sumX / copies, sumY / copies, sumZ / copies, sound, source, volume, played);
        }
    }
}
