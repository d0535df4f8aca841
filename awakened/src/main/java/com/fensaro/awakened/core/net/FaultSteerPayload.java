/*
 * Carries the fault steering state, live, as one boolean under the fault_steer id. The codec
 * writes a single byte and decodes it straight back into a new record.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Whether fault steering is live. */
public record FaultSteerPayload(boolean live) implements CustomPacketPayload {
    public static final Type<FaultSteerPayload> TYPE = new Type<>(AwId.of("fault_steer"));
    /**
     * The payload has a single component, so composite needs only one codec, accessor and
     * constructor triple. Adding a field means extending this call, in matching order, so that
     * encode and decode stay symmetric.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FaultSteerPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, FaultSteerPayload::live, FaultSteerPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
