/*
 * Streams the pilot's steering to the server: two aim angles, two movement axes and the jump and
 * sprint flags. The fields match the arguments of PossessControl.input, which drops non-finite
 * angles, wraps yaw, clamps pitch to ±90 and clamps both axes to -1..1.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: steering for the possessed body — aim, the forward and strafe axes (-1, 0 or 1), jump and sprint. */
public record PossessInputPayload(float yaw, float pitch, float forward, float strafe, boolean jump, boolean sprint) implements CustomPacketPayload {
    public static final Type<PossessInputPayload> TYPE = new Type<>(AwId.of("possess_input"));
    /**
     * Six fields in constructor order, with raw floats for the angles and axes, so any float value
     * decodes, NaN and values outside -1..1 included.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PossessInputPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, PossessInputPayload::yaw,
            ByteBufCodecs.FLOAT, PossessInputPayload::pitch,
            ByteBufCodecs.FLOAT, PossessInputPayload::forward,
            ByteBufCodecs.FLOAT, PossessInputPayload::strafe,
            ByteBufCodecs.BOOL, PossessInputPayload::jump,
            ByteBufCodecs.BOOL, PossessInputPayload::sprint,
            PossessInputPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
