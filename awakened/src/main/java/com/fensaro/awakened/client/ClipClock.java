package com.fensaro.awakened.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntPredicate;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Per-entity playback clock for an animation clip: tracks how long each entity has been playing it. The start
 * resets when the clip stops, when its generation changes (a fresh play), or when the level changes.
 */
public final class ClipClock {
    /** Every clock, so {@link #observeAll} can feed them all in one pass. */
    private static final List<ClipClock> ALL = new CopyOnWriteArrayList<>();

    private final IntPredicate playing;
    private final Map<Integer, Run> runs = new HashMap<>();
    private Level lastLevel;

    private record Run(long start, int generation) {
    }

    public ClipClock(Identifier trigger) {
        this(id -> AwakenedAnimations.isPlaying(id, trigger));
    }

    /** A clock over any playing signal, keyed by entity id. */
    public ClipClock(IntPredicate playing) {
        this.playing = playing;
        // Every clock registers itself here for good. Nothing removes one.
        ALL.add(this);
    }

    /** Ages every clock against each of the given bodies, so clip restarts are seen even when no one reads the
     * clock that tick. */
    public static void observeAll(Iterable<? extends Entity> bodies) {
        for (Entity body : bodies) {
            // Each call costs one age() per body per clock.
            for (ClipClock clock : ALL) {
                clock.age(body);
            }
        }
    }

    /** How long the entity has been in this clip, in game ticks (0 on a fresh start), or -1 if it isn't playing. */
    public long age(Entity entity) {
        Level level = entity.level();
        // Entity ids mean nothing across levels, so all runs are dropped on a level change.
        if (level != lastLevel) {
            runs.clear();
            lastLevel = level;
        }
        int id = entity.getId();
        if (!playing.test(id)) {
            // Dropping the run makes the next play start again at 0.
            runs.remove(id);
            return -1;
        }
        long now = entity.level().getGameTime();
        int generation = AwakenedAnimations.clipGeneration(id);
        Run run = runs.get(id);
        // A new generation counts as a restart even if the stop was never observed.
        if (run == null || run.generation() != generation) {
            run = new Run(now, generation);
            runs.put(id, run);
        }
        // Example: a run started at 500 and read at 512 gives 12.
        return now - run.start();
    }
}
