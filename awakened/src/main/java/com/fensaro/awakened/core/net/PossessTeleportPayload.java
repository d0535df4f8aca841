/*
 * Client request naming a possessed entity by its network id, written as one VarInt and read back
 * into a new record.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: teleport to the possessed entity {@code targetId}. */
public record PossessTeleportPayload(int targetId) implements CustomPacketPayload {
    public static final Type<PossessTeleportPayload> TYPE = new Type<>(AwId.of("possess_teleport"));
    /**
     * VarInt length depends on the value: an id below 128 takes one byte, while a negative id
     * would take five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PossessTeleportPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PossessTeleportPayload::targetId,
            PossessTeleportPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
