/*
 * Sends the state of the movement keys as a single byte, under the move_keys id. The Keys value is
 * flattened with bits() on encode and rebuilt with Keys.fromBits on decode.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.MoveKeys;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MoveKeysPayload(MoveKeys.Keys keys) implements CustomPacketPayload {
    public static final Type<MoveKeysPayload> TYPE = new Type<>(AwId.of("move_keys"));
    /**
     * BYTE.cast() widens the plain ByteBuf codec to the registry buffer type, and map converts
     * between the byte and the payload. Since the wire form is one byte, it holds at most eight
     * bit flags.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MoveKeysPayload> STREAM_CODEC = ByteBufCodecs.BYTE.cast()
            .map(bits -> new MoveKeysPayload(MoveKeys.Keys.fromBits(bits)), payload -> payload.keys().bits());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
