/*
 * A signal with no data under the exo_deploy id. Nothing is written to the buffer, and every
 * decode returns the shared INSTANCE, so the handler can only react to the fact that it arrived.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ExoDeployPayload() implements CustomPacketPayload {
    public static final ExoDeployPayload INSTANCE = new ExoDeployPayload();
    public static final Type<ExoDeployPayload> TYPE = new Type<>(AwId.of("exo_deploy"));
    /**
     * unit(INSTANCE) reads nothing and hands back this one object. Receivers therefore see the
     * same instance every time rather than a new record for each packet.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ExoDeployPayload> STREAM_CODEC = StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
