/*
 * Records, as packed caster-and-tick keys, which fired casts have received their launch packet.
 * waiting() holds a cast back only while it is in state 2, less than four ticks past its end tick,
 * and not yet recorded. clear() empties the record.
 */
package com.fensaro.awakened.client.limitless;

import com.fensaro.awakened.client.render.limitless.LimitlessFrame;
import com.fensaro.awakened.content.limitless.LimitlessCast;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.world.entity.player.Player;

/**
 * Tracks which fired casts have had their launch packet arrive, so a freshly fired cast can
 * be held back for a few ticks until it does.
 */
final class CastHandover {
    /** Ticks after the cast's end tick to wait for the launch packet. */
    private static final int WAIT = 4;

    private final LongSet arrived = new LongOpenHashSet();

    void clear() {
        arrived.clear();
    }

    /** Records that the launch packet for this caster and fire tick arrived. */
    void arrived(int casterId, int fireTick) {
        arrived.add(key(casterId, fireTick));
    }

    /**
     * True while a fired cast is within the wait window and its launch packet hasn't arrived.
     */
    boolean waiting(LimitlessFrame f, Player p, LimitlessCast cast) {
        // If since(end) is 3, a cast with no recorded arrival is still waiting; at 4 it stops
        // waiting whether or not the packet came.
        return cast.state() == 2
                && f.since(cast.end()) < WAIT
                && !arrived.contains(key(p.getId(), cast.end()));
    }

    private static long key(int playerId, int tick) {
        // The player id fills the high 32 bits and the tick the low 32. Masking the tick stops a
        // negative int from sign-extending over the id bits; id 5 at tick 100 packs to (5 << 32) |
        // 100.
        return ((long) playerId << 32) | (tick & 0xFFFFFFFFL);
    }
}
