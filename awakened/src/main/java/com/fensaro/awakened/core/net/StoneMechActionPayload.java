/*
 * Sends one Stone Mech action code from client to server as a single VarInt.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: a Stone Mech action — 0 swing, 1 boulder, 2 dismount. */
public record StoneMechActionPayload(int action) implements CustomPacketPayload {
    public static final Type<StoneMechActionPayload> TYPE = new Type<>(AwId.of("stone_mech_action"));
    /**
     * Codes 0 to 2 each take one byte. The codec accepts any int, so an out-of-range code reaches
     * the receiver unchanged.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StoneMechActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, StoneMechActionPayload::action,
            StoneMechActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
