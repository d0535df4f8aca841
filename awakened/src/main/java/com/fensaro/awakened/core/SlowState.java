package com.fensaro.awakened.core;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** An entity's tick divisor; a divisor of 1 means it is not slowed. */
public record SlowState(int divisor) {

    /**
     * The divisor of an entity that is not slowed.
     */
    public static final SlowState NONE = new SlowState(1);

    /**
     * Sent as a VarInt, so a divisor up to 127 takes one byte.
     */
    public static final StreamCodec<ByteBuf, SlowState> STREAM_CODEC = ByteBufCodecs.VAR_INT.map(SlowState::new, SlowState::divisor);
}
