package com.fensaro.awakened.content.ruin;

import com.fensaro.awakened.Awakened;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-tick driver for multi-tick Ruin effects. {@link #every} runs a callback once per
 * tick for a fixed span, without blocking the tick.
 *
 * <p>{@link #once} is the shared anti-spam gate: it answers "has this key fired lately" in one
 * call from the game clock. State is static and dropped on server stop.
 */
final class RuinFxClock {
    /**
     * One minute at 20 ticks per second. Gates older than this are dropped at the next prune, so
     * once() only honours cooldowns up to this length.
     */
    private static final int GATE_FORGET_TICKS = 20 * 60;
    /**
     * Pruning runs at most once per 200 ticks of overworld time, not on every tick.
     */
    private static final int GATE_PRUNE_EVERY = 200;

    private static final List<Job> JOBS = new ArrayList<>();
    private static final Map<String, Long> GATES = new HashMap<>();
    private static boolean registered;
    private static long lastPrune;

    private static final class Job {
        final ServerLevel level;
        final int ticks;
        final IntConsumer step;
        int t;

        Job(ServerLevel level, int ticks, IntConsumer step) {
            this.level = level;
            this.ticks = ticks;
            this.step = step;
        }
    }

    private RuinFxClock() {
    }

    /**
     * Runs {@code step} once per tick until it has received {@code ticks} values (1..ticks).
     */
    static void every(ServerLevel level, int ticks, IntConsumer step) {
        if (ticks <= 0) return;
        ensureRegistered();
        // The job first runs on the next post-tick, which passes it 1.
        JOBS.add(new Job(level, ticks, step));
    }

    /** Runs {@code action} once, {@code ticks} ticks from now. */
    static void after(ServerLevel level, int ticks, Runnable action) {
        // A zero or negative delay runs the action at once, on the calling thread.
        if (ticks <= 0) {
            action.run();
            return;
        }
        // The step fires only when t reaches ticks, so the action runs exactly ticks ticks from
        // now.
        every(level, ticks, t -> {
            if (t == ticks) action.run();
        });
    }

    /** True the first time {@code key} is asked about inside {@code cooldownTicks}, false after. */
    static boolean once(ServerLevel level, String key, int cooldownTicks) {
        long now = level.getGameTime();
        Long last = GATES.get(key);
        if (last != null && now - last < cooldownTicks) return false;
        GATES.put(key, now);
        return true;
    }

    /**
     * Listeners are added once per JVM and never removed. A stop only clears state, so a later
     * server in the same process reuses the same listeners.
     */
    private static synchronized void ensureRegistered() {
        if (!registered) {
            registered = true;
            NeoForge.EVENT_BUS.addListener(RuinFxClock::onServerTick);
            NeoForge.EVENT_BUS.addListener(RuinFxClock::onServerStopped);
        }
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        long now = event.getServer().overworld().getGameTime();
        // Gates are cooldowns, not records; long-expired ones are dropped instead of
        // carrying a key per struck target until the next stop.
        if (now - lastPrune >= GATE_PRUNE_EVERY && !GATES.isEmpty()) {
            lastPrune = now;
            GATES.values().removeIf(at -> now - at > GATE_FORGET_TICKS);
        }
        if (JOBS.isEmpty()) return;
        // Iterate over a copy so a step may call every() or after() without breaking the loop.
        // Jobs added this way first run on the next tick.
        Iterator<Job> it = new ArrayList<>(JOBS).iterator();
        while (it.hasNext()) {
            Job job = it.next();
            // A job left over from an earlier server instance is dropped without running.
            if (job.level.getServer() != event.getServer()) {
                JOBS.remove(job);
                continue;
            }
            job.t++;
            try {
                job.step.accept(job.t);
            } catch (RuntimeException e) {
                Awakened.LOGGER.error("Awakened: a Ruin visual step threw", e);
                // A throwing step is ended rather than re-run and re-logged every tick. For
                // after(), the action then never runs.
                job.t = job.ticks;
            }
            if (job.t >= job.ticks) JOBS.remove(job);
        }
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        JOBS.clear();
        GATES.clear();
        // The next server's game time starts again from its own save. Without this reset, now -
        // lastPrune could stay negative and pruning would stall.
        lastPrune = 0;
    }
}
