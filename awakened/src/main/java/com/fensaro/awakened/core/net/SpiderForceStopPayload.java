package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: end the local web swing now. Carries no data. */
public record SpiderForceStopPayload() implements CustomPacketPayload {
    /** The payload has no fields, so one shared instance serves every send. */
    public static final SpiderForceStopPayload INSTANCE = new SpiderForceStopPayload();
    public static final Type<SpiderForceStopPayload> TYPE = new Type<>(AwId.of("spider_force_stop"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SpiderForceStopPayload> STREAM_CODEC = StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
