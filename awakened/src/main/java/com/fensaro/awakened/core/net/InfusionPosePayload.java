/*
 * Sends the infusion pose as a boolean active flag followed by a float body yaw, under the
 * infusion_pose id. The codec encodes them in that order and passes both to the canonical
 * constructor on decode.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The infusion pose: whether it is active and the body yaw to hold.
 */
public record InfusionPosePayload(boolean active, float bodyYaw) implements CustomPacketPayload {
    public static final Type<InfusionPosePayload> TYPE = new Type<>(AwId.of("infusion_pose"));
    /**
     * The byte layout is one boolean byte, then a four-byte float, five bytes in all. Reordering
     * these pairs would change the layout, so both ends must be built from this same codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, InfusionPosePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, InfusionPosePayload::active,
                    ByteBufCodecs.FLOAT, InfusionPosePayload::bodyYaw,
                    InfusionPosePayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
