/*
 * Sends the exo_flight_pref trigger as a packet with an empty body. Only the arrival of its type
 * matters, because the unit codec writes nothing and decodes to INSTANCE.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The trigger for changing the exo flight preference; carries no data. */
public record ExoFlightPrefPayload() implements CustomPacketPayload {
    /**
     * The one value the unit codec yields on decode. Reusing it avoids building a record per send,
     * and any freshly made instance is equal to it because the record has no components.
     */
    public static final ExoFlightPrefPayload INSTANCE = new ExoFlightPrefPayload();
    public static final Type<ExoFlightPrefPayload> TYPE = new Type<>(AwId.of("exo_flight_pref"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ExoFlightPrefPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
