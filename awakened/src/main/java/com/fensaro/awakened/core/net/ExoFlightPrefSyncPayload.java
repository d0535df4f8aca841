/*
 * Carries the exo flight preference as one boolean, jet, under the exo_flight_pref_sync id. The
 * codec writes it as a single byte and rebuilds the record through the canonical constructor.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The synced exo flight preference: {@code jet} or not. */
public record ExoFlightPrefSyncPayload(boolean jet) implements CustomPacketPayload {
    public static final Type<ExoFlightPrefSyncPayload> TYPE = new Type<>(AwId.of("exo_flight_pref_sync"));
    /**
     * BOOL takes one byte on the wire. Decoding a true byte gives new
     * ExoFlightPrefSyncPayload(true), and jet() feeds the encoder. The accessor and the
     * constructor must name the same component.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ExoFlightPrefSyncPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, ExoFlightPrefSyncPayload::jet, ExoFlightPrefSyncPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
