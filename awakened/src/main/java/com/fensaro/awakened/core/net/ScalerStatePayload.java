/*
 * Sends the Scaler's three flags (ray shifted, seized, seizing) to a client as three booleans, one
 * byte each, in declaration order.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: the Scaler flags — ray shifted, seized, seizing. */
public record ScalerStatePayload(boolean rayShifted, boolean seized, boolean seizing) implements CustomPacketPayload {
    public static final Type<ScalerStatePayload> TYPE = new Type<>(AwId.of("scaler_state"));
    /**
     * Decoding hands the values to the constructor by position, so swapping two of these lines
     * would swap those flags on receipt.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ScalerStatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, ScalerStatePayload::rayShifted,
            ByteBufCodecs.BOOL, ScalerStatePayload::seized,
            ByteBufCodecs.BOOL, ScalerStatePayload::seizing,
            ScalerStatePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
