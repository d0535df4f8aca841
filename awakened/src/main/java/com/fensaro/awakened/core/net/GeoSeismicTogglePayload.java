/*
 * A toggle for seismic sense sent under the geo_seismic_toggle id with an empty body. The unit
 * codec writes nothing and returns the shared INSTANCE on every decode.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Toggle seismic sense; carries no data. */
public record GeoSeismicTogglePayload() implements CustomPacketPayload {
    public static final GeoSeismicTogglePayload INSTANCE = new GeoSeismicTogglePayload();
    public static final Type<GeoSeismicTogglePayload> TYPE = new Type<>(AwId.of("geo_seismic_toggle"));
    /**
     * Decoding never reads from the buffer, so the packet is only a signal. The receiver has to
     * track the on or off state itself, because the payload cannot say which way to flip.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GeoSeismicTogglePayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
