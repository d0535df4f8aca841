/*
 * A signal with no data, sent under the exo_boost id. The unit codec writes zero bytes, and
 * decoding always yields INSTANCE, so the packet's arrival is the whole message.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ExoBoostPayload() implements CustomPacketPayload {
    public static final ExoBoostPayload INSTANCE = new ExoBoostPayload();
    public static final Type<ExoBoostPayload> TYPE = new Type<>(AwId.of("exo_boost"));
    /**
     * The record has no components, so every new ExoBoostPayload is equal to INSTANCE. That keeps
     * any instance a sender builds consistent with what the unit codec decodes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ExoBoostPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
