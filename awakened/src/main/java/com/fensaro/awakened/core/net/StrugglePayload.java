/*
 * Defines a packet payload with no fields, so the packet's type id is its entire message; a single
 * shared instance stands for every struggle signal.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Empty payload signalling a struggle input. */
public record StrugglePayload() implements CustomPacketPayload {

    public static final StrugglePayload INSTANCE = new StrugglePayload();

    public static final Type<StrugglePayload> TYPE = new Type<>(AwId.of("struggle"));

    /**
     * The unit codec writes zero bytes and decodes every packet to the shared INSTANCE, so senders
     * should pass INSTANCE rather than building new ones.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StrugglePayload> STREAM_CODEC =
            StreamCodec.unit(StrugglePayload.INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
