package com.fensaro.awakened.content.brawler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Per-player invulnerability windows, kept as the game time they end at.
 */
final class BrawlerIframes {

    private static final Map<UUID, Long> UNTIL = new ConcurrentHashMap<>();

    private BrawlerIframes() {}

    static void clearPlayer(ServerPlayer p) {
        UNTIL.remove(p.getUUID());
    }

    static void clearAll() { UNTIL.clear(); }

    /** Grants the given ticks; an existing longer window is kept. */
    static void grant(ServerPlayer p, int ticks) {
        if (ticks <= 0) return;
        // Using max keeps the longer window. With 10 ticks left, granting 5 leaves it at 10.
        UNTIL.merge(p.getUUID(), p.level().getGameTime() + ticks, Math::max);
    }

    static boolean active(ServerPlayer p) {
        Long until = UNTIL.get(p.getUUID());
        if (until == null) return false;
        // A window that has ended is removed when it is next checked.
        if (p.level().getGameTime() < until) return true;
        UNTIL.remove(p.getUUID());
        return false;
    }
}
