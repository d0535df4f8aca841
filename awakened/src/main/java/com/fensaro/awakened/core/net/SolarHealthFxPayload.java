package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: the next max-health change is the power's own, not a hit. Carries no data. */
public record SolarHealthFxPayload() implements CustomPacketPayload {
    public static final Type<SolarHealthFxPayload> TYPE = new Type<>(AwId.of("solar_health_fx"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SolarHealthFxPayload> STREAM_CODEC = StreamCodec.unit(new SolarHealthFxPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
