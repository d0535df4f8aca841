/*
 * Carries one boolean, busy, about the player's hands under the hands_busy id. The codec
 * serialises it as a single byte and reconstructs the record from that byte.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Whether the player's hands are busy. */
public record HandsBusyPayload(boolean busy) implements CustomPacketPayload {
    public static final Type<HandsBusyPayload> TYPE = new Type<>(AwId.of("hands_busy"));
    /**
     * With one component, the composite call maps the byte straight to the constructor argument.
     * Adding a record field would require a matching codec and accessor pair here, or the record
     * would not compile against this call.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HandsBusyPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, HandsBusyPayload::busy, HandsBusyPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
