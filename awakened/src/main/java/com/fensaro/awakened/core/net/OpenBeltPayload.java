package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: open the relic belt. Carries no data. */
public record OpenBeltPayload() implements CustomPacketPayload {
    /** The payload has no fields, so one shared instance serves every send. */
    public static final OpenBeltPayload INSTANCE = new OpenBeltPayload();
    public static final Type<OpenBeltPayload> TYPE = new Type<>(AwId.of("open_belt"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenBeltPayload> STREAM_CODEC = StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
