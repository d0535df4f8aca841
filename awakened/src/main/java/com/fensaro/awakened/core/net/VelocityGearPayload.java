/*
 * Carries a signed gear shift as a single VarInt. The shared UP and DOWN instances cover the
 * one-step shifts of +1 and -1.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Shifts the velocity gear by {@code delta}; {@link #UP} and {@link #DOWN} are the one-step shifts. */
public record VelocityGearPayload(int delta) implements CustomPacketPayload {

    public static final Type<VelocityGearPayload> TYPE = new Type<>(AwId.of("velocity_gear"));

    /**
     * The VarInt keeps small positive deltas to one byte, but a negative delta such as DOWN's -1
     * takes five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VelocityGearPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, VelocityGearPayload::delta,
            VelocityGearPayload::new);

    /**
     * Both constants are immutable records, so one instance can be sent any number of times.
     */
    public static final VelocityGearPayload UP = new VelocityGearPayload(1);
    public static final VelocityGearPayload DOWN = new VelocityGearPayload(-1);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
