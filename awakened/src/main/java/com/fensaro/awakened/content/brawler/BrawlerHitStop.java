package com.fensaro.awakened.content.brawler;

import com.fensaro.awakened.core.TickFreeze;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Hit stop: freezes a non-player target in place for a few ticks.
 */
public final class BrawlerHitStop {

    /**
     * Stops are keyed by entity id, and each Stop holds the target so it can be released after it
     * dies.
     */
    private static final Map<Integer, Stop> STOPS = new ConcurrentHashMap<>();
    /**
     * Targets set moving, by entity id, with the game time until which they are not
     * hit-stopped.
     */
    private static final Map<Integer, Long> MOVING = new ConcurrentHashMap<>();

    private BrawlerHitStop() {}

    private static final class Stop {
        final LivingEntity target;
        int ticksLeft;

        Stop(LivingEntity target) {
            this.target = target;
        }
    }

    public static void apply(LivingEntity target, int ticks) {
        // Players, dead or removed targets and non-positive durations are never stopped.
        if (target == null || target instanceof Player || !target.isAlive()
                || target.isRemoved() || ticks <= 0) return;
        // A target that is set moving is not stopped.
        if (moving(target)) return;
        Stop stop = STOPS.get(target.getId());
        if (stop == null) {
            stop = new Stop(target);
            // The target is frozen only on the first stop. Later applies just extend it, so every
            // freeze is matched by a single release.
            TickFreeze.freeze(target, true);
            STOPS.put(target.getId(), stop);
        }
        // A stop is extended, never shortened. With 3 ticks left, applying 2 keeps it at 3.
        stop.ticksLeft = Math.max(stop.ticksLeft, ticks);
    }

    public static boolean stopped(LivingEntity target) {
        return target != null && STOPS.containsKey(target.getId());
    }

    /** Lifts a target's hit stop immediately. */
    public static void clear(LivingEntity target) {
        Stop stop = target == null ? null : STOPS.remove(target.getId());
        if (stop != null) TickFreeze.release(stop.target, true);
    }

    /**
     * Lifts any hit stop and keeps the target from being stopped for the given ticks;
     * zero or less removes that exemption.
     */
    public static void moving(LivingEntity target, int ticks) {
        if (target == null) return;
        clear(target);
        if (ticks > 0) MOVING.put(target.getId(), target.level().getGameTime() + ticks);
        else MOVING.remove(target.getId());
    }

    private static boolean moving(LivingEntity target) {
        Long until = MOVING.get(target.getId());
        if (until == null) return false;
        // Expired exemptions are dropped here as they are found.
        if (target.level().getGameTime() >= until) { MOVING.remove(target.getId()); return false; }
        return true;
    }

    /** Counts every hit-stopped body down once per server tick, and lifts the ones finished. */
    public static void tickAll(MinecraftServer server) {
        // Run at most once per server tick.
        int now = server.getTickCount();
        if (now == lastTick) return;
        lastTick = now;
        Iterator<Map.Entry<Integer, Stop>> it = STOPS.entrySet().iterator();
        while (it.hasNext()) {
            Stop stop = it.next().getValue();
            boolean lost = !stop.target.isAlive() || stop.target.isRemoved();
            // A 2-tick stop drops to 1 on the first pass and is released on the second.
            if (lost || --stop.ticksLeft <= 0) {
                it.remove();
                TickFreeze.release(stop.target, true);
            }
        }
        // Expired exemptions are swept so entries for targets never checked again do not pile up.
        MOVING.values().removeIf(until -> server.overworld().getGameTime() >= until);
    }

    /** On stop: release every frozen body so state doesn't leak across worlds. */
    public static void clearAll() {
        for (Stop stop : STOPS.values()) TickFreeze.release(stop.target, true);
        STOPS.clear();
        MOVING.clear();
        // The reset keeps the first tick of the next server from being skipped on a matching tick
        // count.
        lastTick = -1;
    }

    /** The server tick last processed by {@link #tickAll}. */
    private static int lastTick = -1;
}
