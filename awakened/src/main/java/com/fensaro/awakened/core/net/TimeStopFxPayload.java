/*
 * Carries one boolean that starts the time-stop screen effect when true and ends it when false,
 * encoded as one byte.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Starts ({@code active} true) or ends the time-stop screen effect. */
public record TimeStopFxPayload(boolean active) implements CustomPacketPayload {

    public static final Type<TimeStopFxPayload> TYPE = new Type<>(AwId.of("time_stop_fx"));

    /**
     * One BOOL component, so a start and its matching stop are two separate packets of this type.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TimeStopFxPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, TimeStopFxPayload::active,
                    TimeStopFxPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
