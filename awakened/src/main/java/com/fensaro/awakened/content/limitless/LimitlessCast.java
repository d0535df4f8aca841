/*
 * An immutable cast window that is stored per player under two separately synced attachments, RED
 * and RCT. A cast begins with started, is closed once through ended or end, and is written through
 * set, which skips writes that would change nothing. Because the state is a plain int, any value
 * other than LIVE makes live() return false.
 */
package com.fensaro.awakened.content.limitless;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.attachment.AttachmentType;

/**
 * One caster's cast window: the tick it started, the tick it ended
 * ({@link #OPEN} while still live), and the state it is in. Synced to clients
 * as the {@link #RED} and {@link #RCT} attachments.
 */
public record LimitlessCast(int start, int end, int state) {
    /** No cast is standing. */
    public static final int IDLE = 0;
    /** The cast is in progress and its window is open. */
    public static final int LIVE = 1;
    /** The cast ended by firing. */
    public static final int FIRED = 2;
    /** The cast ended without firing. */
    public static final int CANCELLED = 3;

    /** The end of a window that hasn't closed yet. */
    public static final int OPEN = Integer.MAX_VALUE;

    /**
     * This is the default value for both attachments, so a player who has never cast reads as IDLE
     * with both ticks at 0.
     */
    public static final LimitlessCast NONE = new LimitlessCast(0, 0, IDLE);

    /**
     * start and state go out as VarInts, while end uses a fixed INT because OPEN is
     * Integer.MAX_VALUE, which would fill five bytes as a VarInt anyway.
     */
    public static final StreamCodec<ByteBuf, LimitlessCast> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, LimitlessCast::start,
        ByteBufCodecs.INT, LimitlessCast::end,
        ByteBufCodecs.VAR_INT, LimitlessCast::state,
        LimitlessCast::new
    );

    public static final AttachmentType<LimitlessCast> RED = AttachmentType.builder(() -> LimitlessCast.NONE)
        .sync(STREAM_CODEC).build();

    public static final AttachmentType<LimitlessCast> RCT = AttachmentType.builder(() -> LimitlessCast.NONE)
        .sync(STREAM_CODEC).build();

    /** A live cast starting at {@code now} with an open end. */
    public static LimitlessCast started(final int now) {
        return new LimitlessCast(now, OPEN, LIVE);
    }

    /** Close a live cast at {@code now} as fired or cancelled; any other cast is returned unchanged. */
    public LimitlessCast ended(final int now, final boolean fired) {
        // Only a LIVE cast changes. For example, (100, OPEN, LIVE).ended(140, true) gives (100,
        // 140, FIRED), and calling ended again returns that same value, so ending twice keeps the
        // first outcome.
        return this.state == LIVE ? new LimitlessCast(this.start, now, fired ? FIRED : CANCELLED) : this;
    }

    /** Whether the cast is still in progress. */
    public boolean live() {
        return this.state == LIVE;
    }

    /** A seed derived from the caster and the cast's start tick. */
    public static long seed(final int casterId, final int start) {
        // The multiplication is done in long, so it cannot overflow int. For example, caster 7
        // starting at tick 100 gives 317. Different pairs can give the same seed, such as (0, 31)
        // and (1, 0).
        return casterId * 31L + start;
    }

    /**
     * A player with no stored value gets the attachment's default, which is NONE.
     */
    public static LimitlessCast of(final Player player, final AttachmentType<LimitlessCast> type) {
        return player.getData(type);
    }

    /** End the player's cast of the given type at {@code now}; a no-op for a cast that has ended already. */
    public static void end(final Player player, final AttachmentType<LimitlessCast> type, final int now, final boolean fired) {
        set(player, type, of(player, type).ended(now, fired));
    }

    /** Write only on an actual change: every write re-syncs the attachment. */
    public static void set(final Player player, final AttachmentType<LimitlessCast> type, final LimitlessCast next) {
        // Record equality compares start, end and state, so any difference in the three fields
        // triggers a write and a re-sync.
        if (!next.equals(player.getData(type))) player.setData(type, next);
    }
}
