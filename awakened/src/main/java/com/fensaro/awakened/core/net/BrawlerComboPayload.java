package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → client: the brawler combo state — count, remaining ticks, best, an {@code EVENT_*} cue, whether the
 * timer is paused, and the {@code FLAVOR_*} of the attack behind it.
 */
public record BrawlerComboPayload(int count, int remainingTicks, int best, int event, boolean paused, int flavor) implements CustomPacketPayload {
    /**
     * Event codes are wire values read by the client. New cues should take unused numbers.
     */
    public static final int EVENT_SYNC = 0;
    public static final int EVENT_HIT = 1;
    public static final int EVENT_TIER_UP = 2;
    public static final int EVENT_DROP = 3;
    public static final int EVENT_SPENT = 4;

    public static final int EVENT_KILL_CARRY = 5;

    public static final int EVENT_FREE = 6;

    /**
     * Flavour codes are a separate numbering from the event codes, starting again at 0.
     */
    public static final int FLAVOR_FIST = 0;
    public static final int FLAVOR_ABILITY = 1;
    public static final int FLAVOR_THROW = 2;

    public static final Type<BrawlerComboPayload> TYPE = new Type<>(AwId.of("brawler_combo"));
    /** The six fields in declaration order. */
    public static final StreamCodec<RegistryFriendlyByteBuf, BrawlerComboPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, BrawlerComboPayload::count,
        ByteBufCodecs.VAR_INT, BrawlerComboPayload::remainingTicks,
        ByteBufCodecs.VAR_INT, BrawlerComboPayload::best,
        ByteBufCodecs.VAR_INT, BrawlerComboPayload::event,
        ByteBufCodecs.BOOL, BrawlerComboPayload::paused,
        ByteBufCodecs.VAR_INT, BrawlerComboPayload::flavor,
        BrawlerComboPayload::new);

    /**
     * Every field is a var-int except paused, so small counts and tick values stay at one byte
     * each.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
