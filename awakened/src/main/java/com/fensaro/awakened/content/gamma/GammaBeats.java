package com.fensaro.awakened.content.gamma;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Gamma's timed beats: an action due a few ticks after a cast (the clap lands on the wind-up's
 * beat). Run from the power's tick, so a player who loses the power drops their pending beats.
 */
public final class GammaBeats {
    private GammaBeats() {}

    private record Beat(long due, Runnable action) {}

    private static final Map<UUID, List<Beat>> PENDING = new ConcurrentHashMap<>();

    /** Runs {@code action} {@code delayTicks} ticks from now. */
    public static void schedule(ServerPlayer player, int delayTicks, Runnable action) {
        PENDING.computeIfAbsent(player.getUUID(), k -> new ArrayList<>())
                .add(new Beat(player.level().getGameTime() + delayTicks, action));
    }

    /** Fires the player's beats that have come due. */
    public static void tick(ServerPlayer player) {
        List<Beat> beats = PENDING.get(player.getUUID());
        if (beats == null) return;
        long now = player.level().getGameTime();
        List<Beat> due = new ArrayList<>();
        for (Iterator<Beat> it = beats.iterator(); it.hasNext(); ) {
            Beat b = it.next();
            if (now >= b.due()) {
                due.add(b);
                it.remove();
            }
        }
        if (beats.isEmpty()) PENDING.remove(player.getUUID());
        // Run after the sweep, so an action may schedule the next beat.
        for (Beat b : due) b.action().run();
    }

    public static void clear(ServerPlayer player) {
        PENDING.remove(player.getUUID());
    }
}
