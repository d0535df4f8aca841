/*
 * Streams the pilot's Stone Mech steering to the server: look yaw and pitch, the forward and
 * strafe axes, and the jump and sprint flags.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: Stone Mech steering — aim, the forward and strafe axes (-1, 0 or 1), jump and sprint. */
public record StoneMechInputPayload(float yaw, float pitch, float forward, float strafe, boolean jump, boolean sprint) implements CustomPacketPayload {
    public static final Type<StoneMechInputPayload> TYPE = new Type<>(AwId.of("stone_mech_input"));
    /**
     * Four 4-byte floats and two booleans give a fixed 18-byte body, written and read in record
     * order: yaw, pitch, forward, strafe, jump, sprint.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StoneMechInputPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, StoneMechInputPayload::yaw,
            ByteBufCodecs.FLOAT, StoneMechInputPayload::pitch,
            ByteBufCodecs.FLOAT, StoneMechInputPayload::forward,
            ByteBufCodecs.FLOAT, StoneMechInputPayload::strafe,
            ByteBufCodecs.BOOL, StoneMechInputPayload::jump,
            ByteBufCodecs.BOOL, StoneMechInputPayload::sprint,
            StoneMechInputPayload::new);

    /**
     * type() returns TYPE so the channel pairs this payload with the codec above.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
