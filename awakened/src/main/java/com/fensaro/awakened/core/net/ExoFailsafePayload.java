/*
 * An empty exo_failsafe trigger. Its codec puts no bytes on the wire and decodes to the shared
 * INSTANCE, so the receiving side acts on the packet type alone.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ExoFailsafePayload() implements CustomPacketPayload {
    public static final ExoFailsafePayload INSTANCE = new ExoFailsafePayload();
    public static final Type<ExoFailsafePayload> TYPE = new Type<>(AwId.of("exo_failsafe"));
    /**
     * Because a component-less record is equal to every other instance of itself, building a new
     * ExoFailsafePayload yields the same value the unit codec returns. That makes INSTANCE a
     * convenience rather than a requirement.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ExoFailsafePayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
