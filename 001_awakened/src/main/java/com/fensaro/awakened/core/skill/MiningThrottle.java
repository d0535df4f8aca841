/*
 * Caps how many calls per player are accepted within one game tick by keeping, per UUID, the last
 * tick seen and a count for that tick. The count resets lazily the first time a new tick is
 * observed, and an entry stays until clear is called for that player.
 */
package com.fensaro.awakened.core.skill;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** Per-player cap on how many events are accepted within one game tick. */
public final class MiningThrottle {
    private final int maxPerTick;
    private final Map<UUID, long[]> state = new ConcurrentHashMap<>();

    public MiningThrottle(int maxPerTick) {
        this.maxPerTick = maxPerTick;
    }

    public boolean accept(ServerPlayer player) {
        long tick = player.serverLevel().getGameTime();
        // Long.MIN_VALUE never equals a real game time, so a player's first call always resets the
        // count.
        long[] s = state.computeIfAbsent(player.getUUID(), k -> new long[]{Long.MIN_VALUE, 0});
        if (s[0] != tick) {
            s[0] = tick;
            s[1] = 0;
        }
        // With maxPerTick at zero or below, every call is rejected.
        if (s[1] >= maxPerTick) {
            return false;
        }
        s[1]++;
        return true;
    }

    public void clear(UUID id) {
        state.remove(id);
    }
}
