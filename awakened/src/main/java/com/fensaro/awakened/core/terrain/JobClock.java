package com.fensaro.awakened.core.terrain;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * When a carve is restored and over which Y range it rises, saved with each of its chunk holes.
 */
final class JobClock {
    static final MapCodec<JobClock> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.LONG.fieldOf("id").forGetter(c -> c.id),
            Codec.LONG.fieldOf("restore_at").forGetter(c -> c.restoreAt),
            Codec.INT.fieldOf("rise").forGetter(c -> c.riseTicks),
            Codec.INT.fieldOf("base_y").forGetter(c -> c.baseY),
            Codec.INT.fieldOf("top_y").forGetter(c -> c.topY),
            Codec.LONG.fieldOf("ticket_chunk").forGetter(c -> c.ticketChunk),
            Codec.INT.fieldOf("ticket_radius").forGetter(c -> c.ticketRadius)
    ).apply(i, JobClock::new));

    final long id;
    /** The tick the rise starts; not final, so it can be moved. */
    long restoreAt;
    final int riseTicks;
    final int baseY;
    final int topY;
    /** Chunk ticket position and radius. */
    final long ticketChunk;
    final int ticketRadius;

    JobClock(long id, long restoreAt, int riseTicks, int baseY, int topY, long ticketChunk, int ticketRadius) {
        this.id = id;
        this.restoreAt = restoreAt;
        this.riseTicks = riseTicks;
        this.baseY = baseY;
        this.topY = Math.max(baseY, topY);
        this.ticketChunk = ticketChunk;
        this.ticketRadius = ticketRadius;
    }

    JobClock copy() {
        return new JobClock(id, restoreAt, riseTicks, baseY, topY, ticketChunk, ticketRadius);
    }

    /** When the layer at {@code y} is due: layers from {@code baseY} up spread evenly over the rise. */
    long dueAt(int y) {
        var layers = topY - baseY + 1;
        var layer = Math.max(0, Math.min(layers - 1, y - baseY));
        return restoreAt + (long) layer * riseTicks / layers;
    }
}
