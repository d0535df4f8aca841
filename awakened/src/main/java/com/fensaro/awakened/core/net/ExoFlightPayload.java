/*
 * Registers the exo_flight trigger as a packet type whose body is empty. The unit codec encodes
 * nothing, and every decoded packet is the shared INSTANCE.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The exo flight trigger; carries no data. */
public record ExoFlightPayload() implements CustomPacketPayload {
    /**
     * This single instance is what the unit codec returns on every decode. Senders can reuse it,
     * and since all instances of an empty record are equal, one made with new compares the same.
     */
    public static final ExoFlightPayload INSTANCE = new ExoFlightPayload();
    public static final Type<ExoFlightPayload> TYPE = new Type<>(AwId.of("exo_flight"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ExoFlightPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
