/*
 * Keeps a per-instance ledger of frozen bodies, keyed by entity id. hold starts or extends a stop
 * and freezes a new body through TickFreeze.freeze. tick has to be called once per game tick to
 * count down, release expired or dead bodies, and then run their payoffs. releaseAll drops every
 * stop without running payoffs. An entry leaves the map only in tick or releaseAll, and both
 * release it, so each freeze is paired with exactly one release.
 */
package com.fensaro.awakened.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Short hit-stop freezes for non-player bodies, each with an optional payoff
 * run when the stop ends.
 *
 * Players never enter the ledger: their callback runs at once. Per-body
 * refreshes keep the longest requested stop, so a lighter hit cannot shorten
 * a longer one.
 */
public final class HitStops {

    /**
     * Holds one ledger entry: the frozen body, its remaining ticks and its pending payoff.
     */
    private static final class Stop {
        final LivingEntity body;
        /**
         * Remaining ticks. It starts at 0 and is raised by hold.
         */
        int left;
        /** Optional payoff run when the stop ends with the body still alive. */
        @Nullable Consumer<LivingEntity> then;

        Stop(LivingEntity body) { this.body = body; }
    }

    /**
     * A LinkedHashMap keeps insertion order, so stops are processed, and their payoffs run, in the
     * order the stops began.
     */
    private final Map<Integer, Stop> stops = new LinkedHashMap<>();

    /**
     * Freeze a body for {@code ticks} ticks. A later stop on the same body
     * keeps the larger interval and the latest payoff. Players and
     * non-positive durations skip the freeze and run the payoff at once.
     */
    public void hold(LivingEntity body, int ticks, @Nullable Consumer<LivingEntity> then) {
        // For players and non-positive durations the payoff runs synchronously inside hold, and
        // nothing is recorded.
        if (body instanceof Player || ticks <= 0) {
            if (then != null) then.accept(body);
            return;
        }
        // When a body is already held, no second freeze is issued, so each entry is frozen exactly
        // once.
        Stop stop = stops.get(body.getId());
        if (stop == null) {
            stop = new Stop(body);
            TickFreeze.freeze(body, true);
            stops.put(body.getId(), stop);
        }
        // For example, with 3 ticks left, hold(body, 5) raises the count to 5, while hold(body, 2)
        // leaves it at 3.
        stop.left = Math.max(stop.left, ticks);
        // A null payoff keeps the payoff already stored; a non-null one replaces it.
        if (then != null) stop.then = then;
    }

    /** Is this body currently held? */
    public boolean holds(LivingEntity body) {
        return stops.containsKey(body.getId());
    }

    public boolean isEmpty() {
        return stops.isEmpty();
    }

    public void tick() {
        List<Stop> done = null;
        Iterator<Stop> it = stops.values().iterator();
        while (it.hasNext()) {
            Stop s = it.next();
            // A dead or removed body is released at once, and its payoff never runs.
            boolean gone = !s.body.isAlive() || s.body.isRemoved();
            // Pre-decrement means hold(body, 3) releases the body on the third call to tick.
            if (gone || --s.left <= 0) {
                // Removing through the iterator deletes the entry during traversal without a
                // ConcurrentModificationException.
                it.remove();
                TickFreeze.release(s.body, true);
                if (!gone && s.then != null) {
                    (done == null ? (done = new ArrayList<>()) : done).add(s);
                }
            }
        }
        // Payoffs run after iteration so they may start new stops safely.
        if (done != null) {
            // The entry is already gone from the map, so a payoff that calls hold on the same body
            // starts a fresh stop and a fresh freeze.
            for (Stop s : done) s.then.accept(s.body);
        }
    }

    /** Release every held body without running payoffs. */
    public void releaseAll() {
        // Every body is released, but pending payoffs are discarded.
        for (Stop s : stops.values()) {
            TickFreeze.release(s.body, true);
        }
        stops.clear();
    }
}
