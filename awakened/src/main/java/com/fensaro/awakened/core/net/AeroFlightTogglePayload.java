/*
 * A field-less key-press signal from client to server; the packet's arrival alone is the toggle
 * request, with INSTANCE shared by every send.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → server: the player pressed the aero flight toggle key. Carries no data.
 */
public record AeroFlightTogglePayload() implements CustomPacketPayload {
    public static final AeroFlightTogglePayload INSTANCE = new AeroFlightTogglePayload();
    public static final Type<AeroFlightTogglePayload> TYPE = new Type<>(AwId.of("aero_flight_toggle"));
    /**
     * Unit codec: nothing goes on the wire, and each decode hands back INSTANCE rather than a new
     * record.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AeroFlightTogglePayload> STREAM_CODEC = StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
