/*
 * Tells a client to begin possessing the entity with the given network id, carried as a single
 * VarInt.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: start possessing entity {@code entityId}. */
public record StartPossessPayload(int entityId) implements CustomPacketPayload {
    public static final Type<StartPossessPayload> TYPE = new Type<>(AwId.of("start_possess"));
    /**
     * This has the same one-field layout as the Stone Mech start message; only the TYPE id tells
     * the two apart on the wire.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StartPossessPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, StartPossessPayload::entityId,
            StartPossessPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
