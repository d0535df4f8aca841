/*
 * Carries one boolean saying whether the player is aiming Thunderfall, encoded as a single byte.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Whether the player is aiming Thunderfall. */
public record ThunderfallAimPayload(boolean aiming) implements CustomPacketPayload {

    public static final Type<ThunderfallAimPayload> TYPE = new Type<>(AwId.of("thunderfall_aim"));

    /**
     * A single-field composite: one BOOL that maps straight to the constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ThunderfallAimPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, ThunderfallAimPayload::aiming,
            ThunderfallAimPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
