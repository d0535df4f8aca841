package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: skip the catalyst spin's delay. Carries no data. */
public record SkipCatalystSpinPayload() implements CustomPacketPayload {
    /** The payload has no fields, so one shared instance serves every send. */
    public static final SkipCatalystSpinPayload INSTANCE = new SkipCatalystSpinPayload();
    public static final Type<SkipCatalystSpinPayload> TYPE = new Type<>(AwId.of("skip_catalyst_spin"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SkipCatalystSpinPayload> STREAM_CODEC = StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
