/*
 * Tracks per-entity animation progress for four suit components, keyed by entity id and advanced
 * by wall-clock seconds from System.nanoTime rather than by game ticks. Each update call eases
 * every component toward its open or closed state at that component's own opening and closing
 * durations, then returns an immutable snapshot. Entries untouched for 30 seconds are removed by a
 * sweep that runs at most once every five seconds.
 */
package com.fensaro.awakened.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Per-owner progress for the suit's component animations, by entity id:
 * thruster, barrage, hand cannon and visor — eased over real time when their
 * respective states change.
 */
public final class ExoSuitAnim {

    public record Phase(float thruster, float barrage, float handCannon, float visor) {
    }

    private static final class Anim {
        float thruster, barrage, handCannon, visor;
        double lastClock;
    }

    private static final double THR_OPEN   = 0.30, THR_CLOSE   = 0.40;
    private static final double BAR_OPEN   = 0.45, BAR_CLOSE   = 0.45;
    private static final double HAND_OPEN  = 0.28, HAND_CLOSE  = 0.32;
    private static final double HELMET_OPEN = 0.30, HELMET_CLOSE = 0.40;

    private static final Map<Integer, Anim> ANIMS = new HashMap<>();
    private static double lastSweep;

    private ExoSuitAnim() {
    }

    /** Advances this owner's animation by the real time since last call, returns it. */
    public static Phase update(int entityId, boolean thruster, boolean barrage,
                               boolean handCannon, boolean visor) {
        double now = System.nanoTime() / 1_000_000_000d;
        Anim a = ANIMS.get(entityId);
        // On first sighting each component snaps straight to 0 or 1, so an entity that comes into
        // view already open does not replay its opening.
        if (a == null) {
            a = new Anim();
            a.thruster   = thruster ? 1f : 0f;
            a.barrage    = barrage ? 1f : 0f;
            a.handCannon = handCannon ? 1f : 0f;
            a.visor      = visor ? 1f : 0f;
            a.lastClock  = now;
            ANIMS.put(entityId, a);
            sweep(now);
            return new Phase(a.thruster, a.barrage, a.handCannon, a.visor);
        }

        double dt = now - a.lastClock;
        a.lastClock = now;
        // A non-positive dt leaves progress untouched.
        if (dt > 0) {
            a.thruster   = advance(a.thruster, thruster, dt, THR_OPEN, THR_CLOSE);
            a.barrage    = advance(a.barrage, barrage, dt, BAR_OPEN, BAR_CLOSE);
            a.handCannon = advance(a.handCannon, handCannon, dt, HAND_OPEN, HAND_CLOSE);
            a.visor      = advance(a.visor, visor, dt, HELMET_OPEN, HELMET_CLOSE);
        }
        sweep(now);
        return new Phase(a.thruster, a.barrage, a.handCannon, a.visor);
    }

    /** 0 closed, 0..1 opening, 1 open, 1..2 retracting, then back to 0. */
    private static float advance(float cur, boolean open, double dt, double openS, double closeS) {
        if (open) {
            // Opening climbs at 1/openS per second: with 0.30 s and dt 0.05, a value of 0 becomes
            // about 0.167.
            if (cur <= 1f) return Math.min(1f, cur + (float) (dt / openS));
            // If reopened mid-retraction (above 1), it slides back down to 1 rather than jumping.
            return Math.max(1f, cur - (float) (dt / openS));
        }
        if (cur >= 1f) {
            // Closing from fully open keeps counting upward through 1..2 and then wraps to 0; an
            // opening interrupted below 1 instead falls back toward 0 below.
            float nt = cur + (float) (dt / closeS);
            return nt >= 2f ? 0f : nt; // done retracting -> back to closed
        }
        return Math.max(0f, cur - (float) (dt / closeS));
    }

    private static final double STALE_SECONDS = 30;

    private static void sweep(double now) {
        // Limits the staleness scan to at most once per five seconds across all callers.
        if (now - lastSweep < 5.0) return;
        lastSweep = now;
        Iterator<Map.Entry<Integer, Anim>> it = ANIMS.entrySet().iterator();
        while (it.hasNext()) {
            if (now - it.next().getValue().lastClock > STALE_SECONDS) it.remove();
        }
    }
}
