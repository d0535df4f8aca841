/*
 * Tells a client to begin piloting the Stone Mech identified by one network entity id, sent as a
 * VarInt.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: start piloting the Stone Mech {@code entityId}. */
public record StartMechPilotPayload(int entityId) implements CustomPacketPayload {
    public static final Type<StartMechPilotPayload> TYPE = new Type<>(AwId.of("start_mech_pilot"));
    /**
     * An id below 128 takes one byte; larger ids take up to five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StartMechPilotPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, StartMechPilotPayload::entityId,
            StartMechPilotPayload::new);

    /**
     * type() returns TYPE so the channel routes this payload by its id.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
