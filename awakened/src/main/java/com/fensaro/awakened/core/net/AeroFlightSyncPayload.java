/*
 * Sends four flight flags from server to client in one record, each read back by position into the
 * constructor.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → client: the player's aero flight state.
 */
public record AeroFlightSyncPayload(boolean armed, boolean flying, boolean gliding, boolean forcedGliding) implements CustomPacketPayload {
    public static final Type<AeroFlightSyncPayload> TYPE = new Type<>(AwId.of("aero_flight_sync"));
    /**
     * Each BOOL takes one byte, so the body is four bytes; the pairs must keep the record's field
     * order, since swapping two lines would silently swap those flags on decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AeroFlightSyncPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.BOOL, AeroFlightSyncPayload::armed,
        ByteBufCodecs.BOOL, AeroFlightSyncPayload::flying,
        ByteBufCodecs.BOOL, AeroFlightSyncPayload::gliding,
        ByteBufCodecs.BOOL, AeroFlightSyncPayload::forcedGliding,
        AeroFlightSyncPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
