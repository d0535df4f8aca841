/*
 * Carries the client's forward, backward and jump key states as a custom network payload, encoded
 * by a stream codec that writes the three flags in that order and rebuilds the record through its
 * constructor.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Movement key state sent by the client: forward, backward and jump.
 */
public record ExoInputPayload(boolean forward, boolean backward, boolean jump) implements CustomPacketPayload {

    public static final Type<ExoInputPayload> TYPE = new Type<>(AwId.of("exo_input"));

    /**
     * Component order here fixes the wire order, so both sides must use this same codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ExoInputPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.BOOL, ExoInputPayload::forward,
        ByteBufCodecs.BOOL, ExoInputPayload::backward,
        ByteBufCodecs.BOOL, ExoInputPayload::jump,
        ExoInputPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
