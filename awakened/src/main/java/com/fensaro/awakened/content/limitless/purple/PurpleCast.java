/*
 * Keeps the Purple cast as an immutable record on a synced player attachment. Each transition
 * (started, pulling, ended) returns a new value, and set writes it only when it differs, so
 * unchanged states cause no write. A pull of Integer.MAX_VALUE marks a cast that is not yet
 * pulling, which is what pulling() tests. beats, full, pullIn and launchAt all derive from a given
 * tick and the stored fields.
 */
package com.fensaro.awakened.content.limitless.purple;

import com.fensaro.awakened.content.limitless.LimitlessCast;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.attachment.AttachmentType;

/**
 * The shared cast latch plus Purple's extensions, together on one synced attachment: the pull-in
 * tick, the strength tier, whether the cast may overcharge, and its beat and pull lengths.
 *
 * The overcharge meter is re-derived from the clock (see {@link #beats}) so client and server agree
 * without extra packets. [beat]/[pullLen] are frozen at cast start so a tuning change never moves a
 * live cast.
 */
public record PurpleCast(LimitlessCast cast, int pull, int tier, boolean over, int beat, int pullLen) {
    /**
     * Default attachment value: the pull is MAX_VALUE, so it is not pulling, and beat and pullLen
     * equal the Lab defaults of 10 and 6.
     */
    public static final PurpleCast NONE = new PurpleCast(LimitlessCast.NONE, Integer.MAX_VALUE, 0, false, 10, 6);

    /**
     * The field order here must match the constructor's parameter order, because composite passes
     * the decoded values to PurpleCast::new by position.
     */
    public static final StreamCodec<ByteBuf, PurpleCast> STREAM_CODEC = StreamCodec.composite(
            LimitlessCast.STREAM_CODEC, PurpleCast::cast,
            ByteBufCodecs.INT, PurpleCast::pull,
            ByteBufCodecs.VAR_INT, PurpleCast::tier,
            ByteBufCodecs.BOOL, PurpleCast::over,
            ByteBufCodecs.VAR_INT, PurpleCast::beat,
            ByteBufCodecs.VAR_INT, PurpleCast::pullLen,
            PurpleCast::new);

    public static final AttachmentType<PurpleCast> TYPE = AttachmentType.builder(() -> NONE)
            .sync(STREAM_CODEC)
            .build();

    public static PurpleCast started(int now, boolean over, int beat, int pullLen) {
        // Clamping to at least 1 keeps the divisions in beats and pullIn away from zero.
        return new PurpleCast(LimitlessCast.started(now), Integer.MAX_VALUE, 0, over,
                Math.max(1, beat), Math.max(1, pullLen));
    }

    /** Marks the pull-in at [now] with the given strength; a no-op unless the cast is live and not
     * already pulling. */
    public PurpleCast pulling(int now, PurpleStrength strength) {
        return live() && !pulling() ? new PurpleCast(cast, now, strength.tier(), over, beat, pullLen) : this;
    }

    /** Ends the latch, keeping the pull, tier and meter fields. */
    public PurpleCast ended(int now, boolean fired) {
        return new PurpleCast(cast.ended(now, fired), pull, tier, over, beat, pullLen);
    }

    public int start() {
        return cast.start();
    }

    public boolean live() {
        return cast.live();
    }

    public boolean pulling() {
        return pull != Integer.MAX_VALUE;
    }

    /** The sphere this cast launches (fixed at pull-in). */
    public PurpleStrength strength() {
        return PurpleStrength.of(tier);
    }

    /** Beats metered so far (0..4) — held past 50 ticks, one per {@link #beat} ticks, frozen at the
     * pull-in. Always 0 for casts that can't overcharge. */
    public float beats(double t) {
        if (!over) {
            return 0f;
        }
        // Example: start 1000, beat 10, pull at 1075. At t = 1090, end is 1075, held is 25, and
        // the meter reads 2.5.
        double end = Math.min(t, pulling() ? pull : t); // a pull-in freezes the meter at the instant of the pull
        double held = end - start() - 50.0;
        // Clamped to 0..4, so a hold shorter than 50 ticks reads 0 and anything past four beats
        // reads 4.
        return (float) Math.max(0, Math.min(4, held / beat));
    }

    /** The meter has crossed all four beats. */
    public boolean full(double t) {
        return beats(t) >= 4f;
    }

    /** The pull-in progress (0..1) — 0 while still only charging. */
    public float pullIn(double t) {
        // Example: pull at 1060 with pullLen 6 gives 0.5 at t = 1063 and 1 from t = 1066 on.
        return pulling() ? (float) Math.max(0, Math.min(1, (t - pull) / pullLen)) : 0f;
    }

    /** The tick the launch fires. */
    public int launchAt() {
        // Meaningful only once pulling() is true; hold reads it only in that branch.
        return pull + pullLen;
    }

    public static PurpleCast of(Player player) {
        return player.getData(TYPE);
    }

    public static void set(Player player, PurpleCast next) {
        // Record equality compares every field, so an identical state is not written again.
        if (!next.equals(player.getData(TYPE))) {
            player.setData(TYPE, next);
        }
    }
}
