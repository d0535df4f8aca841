/*
 * Tells the receiver to hold a forced camera for a number of ticks, with an optional orbit target
 * entity id, under the forced_camera id. Both ints are written as VarInts: ticks first, then
 * orbitEntityId.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A forced camera lasting {@code ticks} ticks, optionally orbiting the entity {@code orbitEntityId}.
 */
public record ForcedCameraPayload(int ticks, int orbitEntityId) implements CustomPacketPayload {
    public static final Type<ForcedCameraPayload> TYPE = new Type<>(AwId.of("forced_camera"));

    /** No orbit target (-1). */
    public ForcedCameraPayload(int ticks) {
        // Sets the orbit id to -1. Because VarInt stores negatives as their full 32-bit pattern,
        // that value costs five bytes on the wire, while a tick count like 40 fits in one.
        this(ticks, -1);
    }
    /**
     * ForcedCameraPayload::new resolves to the two-argument canonical constructor, because
     * composite supplies both decoded fields. The one-argument convenience constructor is never
     * used on decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ForcedCameraPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ForcedCameraPayload::ticks,
            ByteBufCodecs.VAR_INT, ForcedCameraPayload::orbitEntityId, ForcedCameraPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
