/*
 * An empty exo_visor packet. The unit codec writes no bytes and returns INSTANCE on every decode,
 * so the receiver only learns that the packet was sent.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ExoVisorPayload() implements CustomPacketPayload {
    public static final ExoVisorPayload INSTANCE = new ExoVisorPayload();
    public static final Type<ExoVisorPayload> TYPE = new Type<>(AwId.of("exo_visor"));
    /**
     * The shared instance stands in for every decoded packet. Because a record with no components
     * has one value, an instance made with new is equal to it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ExoVisorPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
