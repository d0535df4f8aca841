/*
 * Collects sounds played through play into a pending list, merging a new sound into an earlier
 * pending voice when level, event, category, pitch and position are close enough. The pending list
 * is played out once: at the end of the server tick when queued during one, otherwise in a single
 * task submitted to the server. Tick listeners are added lazily on the first play and also clear
 * the queue when the server stops. Each merged voice plays at its copies' mean position, at the
 * loudest copy's volume and pitch raised per extra copy up to a cap, with a small random pitch
 * change unless the sound is a note.
 */
package com.fensaro.awakened.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Merges copies of the same sound played close together into one louder sound. Sounds are queued and flushed at the
 * end of the server tick, or in the next server task when played outside a tick.
 */
public final class SoundMixer {

    /** How far from a voice's first position a copy may be and still merge into it. */
    static final double MERGE_RADIUS = 6.0;

    /** How far apart two pitches may be and still merge. */
    static final float MERGE_PITCH = 0.05f;

    /** Volume added per merged copy, as a fraction of the loudest. */
    static final float MERGE_VOLUME_STEP = 0.15f;

    /** Largest volume multiplier a merged voice can reach. */
    static final float MERGE_VOLUME_CAP = 1.5f;

    /** Random pitch variation applied to non-tonal sounds. */
    static final float PITCH_JITTER = 0.04f;

    private SoundMixer() {
    }

    /**
     * Voices waiting for the next flush, in the order they were first queued.
     */
    private static final List<Voice> PENDING = new ArrayList<>();

    /** Per sound: whether it is tonal and must keep its pitch. */
    private static final Map<SoundEvent, Boolean> TONAL = new IdentityHashMap<>();

    private static boolean registered;

    /** Whether a server tick is running; sounds queued during it are flushed at its end. */
    private static boolean inTick;

    private static boolean flushQueued;

    public static void play(ServerLevel level, Vec3 pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        ensureRegistered();
        queue(level, pos, sound, source, volume, pitch);
        // Outside a tick, one server task is submitted no matter how many sounds are played before
        // it runs, so they still merge.
        if (!inTick && !flushQueued) {
            flushQueued = true;
            level.getServer().execute(() -> {
                // Cleared before flushing, so a sound played after this point schedules a new
                // task.
                flushQueued = false;
                flush();
            });
        }
    }

    private static void queue(ServerLevel level, Vec3 pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // A sound joins the first pending voice that accepts it, even if a later one is closer.
        for (Voice voice : PENDING) {
            if (voice.absorbs(level, pos, sound, source, pitch)) {
                voice.add(pos, volume, pitch);
                return;
            }
        }
        PENDING.add(new Voice(level, sound, source, pos, volume, pitch));
    }

    /**
     * Registers the tick listeners once: tick start, flush at tick end, and clearing the queue when the server stops.
     */
    private static synchronized void ensureRegistered() {
        // Synchronized, so two concurrent first calls cannot register the listeners twice.
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Pre e) -> inTick = true);
        // Lowest priority runs this after other tick-end listeners, so sounds they play in the
        // same tick are merged too.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (ServerTickEvent.Post e) -> {
            inTick = false;
            flush();
        });
        // Dropping queued voices on stop keeps them from being played on a later server with a
        // stale level.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            inTick = false;
            flushQueued = false;
            PENDING.clear();
        });
    }

    private static void flush() {
        if (PENDING.isEmpty()) {
            return;
        }
        // The list is copied and cleared before sending, so a sound played during sending is
        // queued for the next flush and not merged into voices already sent.
        List<Voice> batch = new ArrayList<>(PENDING);
        PENDING.clear();
        for (Voice voice : batch) {
            voice.send();
        }
    }

    /**
     * Whether the sound is a note (note blocks, bells, level-up, experience pickup), which keeps its pitch unjittered.
     */
    private static boolean tonal(SoundEvent sound) {
        // Sounds with no registry key count as non-tonal and get jitter.
        return TONAL.computeIfAbsent(sound, s -> {
            ResourceLocation key = BuiltInRegistries.SOUND_EVENT.getKey(s);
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

    /**
     * Merged copies of one sound: played at their average position, at the loudest copy's volume and pitch, boosted
     * per extra copy up to the cap.
     */
    private static final class Voice {
        private final ServerLevel level;
        private final SoundEvent sound;
        private final SoundSource source;
        /**
         * Fixed at the first copy's position, so the merge radius is measured from there and does
         * not drift as copies are added.
         */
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
            this.anchor = pos;
            this.pitch = pitch;
            add(pos, volume, pitch);
        }

        boolean absorbs(ServerLevel level, Vec3 pos, SoundEvent sound, SoundSource source, float pitch) {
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
            // The first copy always sets volume and pitch, even if its volume is 0; later copies
            // replace them only when strictly louder.
            if (volume > loudest || copies == 1) {
                loudest = volume;
                this.pitch = pitch;
            }
        }

        void send() {
            // Example: 3 copies at loudest 1.0 play at 1.0 x 1.3 = 1.3; 5 copies would give 1.6,
            // capped at 1.5.
            float volume = loudest * Math.min(MERGE_VOLUME_CAP, 1.0f + MERGE_VOLUME_STEP * (copies - 1));
            float played = tonal(sound)
                    ? pitch
                    : pitch * (1.0f + (level.getRandom().nextFloat() * 2.0f - 1.0f) * PITCH_JITTER);
            // A null player means no one is excluded from hearing the sound.
            level.playSound(null, sumX / copies, sumY / copies, sumZ / copies, sound, source, volume, played);
        }
    }
}
