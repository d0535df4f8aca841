/*
 * Turns sudden scale changes of living entities into a decaying, oscillating scale multiplier.
 * observe returns 1 plus the current wobble for an entity, keeping state per entity id in a map.
 * Entries not observed for 10 s are pruned, with a check at most every 5 s, and the map is emptied
 * on logging out.
 */
package com.fensaro.awakened.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

public final class ScalerWobble {

    private ScalerWobble() {}

    /**
     * A wobble starts when scale changes by more than 3% of the larger of the old and new scales.
     */
    private static final float TRIGGER_REL_DELTA = 0.03f;
    private static final float KICK = 0.22f;
    private static final float MAX_AMPLITUDE = 0.13f;
    private static final float DAMPING = 5.5f;
    private static final float FREQUENCY = 18f;
    private static final float MIN_AMPLITUDE = 0.004f;
    private static final long STALE_MS = 10_000L;
    private static final long PRUNE_INTERVAL_MS = 5_000L;

    /**
     * lastScale updates only when a wobble triggers, not every frame, so slow growth builds up
     * until it crosses the 3% threshold.
     */
    private static final class Entry {
        float lastScale;
        float amplitude;
        long startMs;
        long seenMs;
        Entry(float scale, long now) {
            this.lastScale = scale;
            this.seenMs = now;
        }
    }

    private static final Map<Integer, Entry> ENTRIES = new HashMap<>();
    private static long lastPruneMs;

    /** Forgets every wobble on leaving a world, since entity ids mean nothing in the next one. */
    public static void register(IEventBus gameBus) {
        gameBus.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> ENTRIES.clear());
    }

    public static float observe(LivingEntity entity) {
        long now = Util.getMillis();
        prune(now);

        float scale = entity.getScale();
        Entry e = ENTRIES.get(entity.getId());
        // The first time an entity is seen, its scale is recorded and no wobble is applied.
        if (e == null) {
            e = new Entry(scale, now);
            ENTRIES.put(entity.getId(), e);
            return 1.0f;
        }
        e.seenMs = now;

        // For example, going from 1.0 to 2.0 gives reference 2 and rel 0.5, so 0.11 is added to
        // the current displacement. Shrinking from 2.0 back to 1.0 gives −0.5.
        float reference = Math.max(scale, e.lastScale);
        if (reference > 0.0001f) {
            float rel = (scale - e.lastScale) / reference;
            if (Math.abs(rel) > TRIGGER_REL_DELTA) {
                // Adding to the current value lets quick successive changes stack, capped at
                // ±0.13, and the timer restarts from now.
                e.amplitude = Mth.clamp(value(e, now) + rel * KICK, -MAX_AMPLITUDE, MAX_AMPLITUDE);
                e.startMs = now;
                e.lastScale = scale;
            }
        }
        return 1.0f + value(e, now);
    }

    /**
     * The value is amplitude × e^(−5.5t) × cos(18t). With amplitude 0.11 it drops below 0.004
     * after about 0.6 s (ln 27.5 / 5.5), and then the amplitude is zeroed so later calls return 0
     * immediately.
     */
    private static float value(Entry e, long now) {
        if (Math.abs(e.amplitude) < MIN_AMPLITUDE) return 0f;
        float t = (now - e.startMs) / 1000f;
        float decay = (float) Math.exp(-DAMPING * t);
        if (Math.abs(e.amplitude) * decay < MIN_AMPLITUDE) {
            e.amplitude = 0f;
            return 0f;
        }
        return e.amplitude * decay * Mth.cos(FREQUENCY * t);
    }

    /**
     * Runs at most once every 5 s and drops entries that observe has not touched for over 10 s.
     */
    private static void prune(long now) {
        if (now - lastPruneMs < PRUNE_INTERVAL_MS) return;
        lastPruneMs = now;
        Iterator<Entry> it = ENTRIES.values().iterator();
        while (it.hasNext()) {
            if (now - it.next().seenMs > STALE_MS) it.remove();
        }
    }
}
