package com.fensaro.awakened.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Per-owner assembly progress (0..1) for the suit materialization, eased
 * clientside by entity id.
 */
public final class ExoSuitAssembly {

    private ExoSuitAssembly() {}

    private static final class Anim {
        float progress;
        double lastClock;
        /** Last visible piece mask while suited; held once unsuited. */
        int mask;

        Anim(float progress, double lastClock) {
            this.progress = progress;
            this.lastClock = lastClock;
        }
    }

    /** Time to fully materialize, in seconds. */
    private static final double ASSEMBLY_SECONDS = 1.25;
    /** Time to fully dissolve, in seconds. */
    private static final double RECALL_SECONDS = 0.8;

    private static final Map<Integer, Anim> ANIMS = new HashMap<>();
    /** Drop entries idle this long so the map stays small. */
    private static final double STALE_SECONDS = 30;

    private static double lastSweep;

    /**
     * Sweeps at most every 5 s and drops entries idle for more than STALE_SECONDS.
     */
    private static void sweep(double now) {
        if (now - lastSweep < 5.0) return;
        lastSweep = now;
        Iterator<Map.Entry<Integer, Anim>> it = ANIMS.entrySet().iterator();
        while (it.hasNext()) {
            if (now - it.next().getValue().lastClock > STALE_SECONDS) it.remove();
        }
    }

    /** Advances this owner's progress toward 1 (suited) or 0; returns it. */
    public static float progress(int entityId, boolean suited) {
        double now = System.nanoTime() / 1_000_000_000d;
        float target = suited ? 1f : 0f;
        Anim a = ANIMS.get(entityId);
        if (a == null) {
            // First sighting: start at the target without easing.
            ANIMS.put(entityId, new Anim(target, now));
            sweep(now);
            return target;
        }
        // Assembling from 0 with dt 0.5 s reaches 0.4 (0.5 / 1.25). A full recall from 1 takes 0.8
        // s.
        double dt = now - a.lastClock;
        a.lastClock = now;
        if (dt > 0) {
            if (a.progress < target) {
                a.progress = Math.min(target, a.progress + (float) (dt / ASSEMBLY_SECONDS));
            } else if (a.progress > target) {
                a.progress = Math.max(target, a.progress - (float) (dt / RECALL_SECONDS));
            }
        }
        sweep(now);
        return a.progress;
    }

    /** Piece mask to draw: follows {@code visibleMask} while suited and holds the
     * last one afterwards, so the pieces stay drawn while the suit dissolves. */
    public static int mask(int entityId, boolean suited, int visibleMask) {
        // Creating an entry here neither sweeps nor refreshes lastClock later, so an entry touched
        // only by mask() is still swept after 30 s.
        Anim a = ANIMS.get(entityId);
        if (a == null) { // not seen yet
            a = new Anim(suited ? 1f : 0f, System.nanoTime() / 1_000_000_000d);
            ANIMS.put(entityId, a);
        }
        if (suited) {
            a.mask = visibleMask;
            return visibleMask;
        }
        // If the entity was first seen unsuited, no mask was ever stored and this returns 0.
        return a.mask; // dissolving: hold the last mask
    }
}
