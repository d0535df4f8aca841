/*
 * Carries one entity id from server to client, telling that entity to stop its animation. The id
 * is written as a variable-length int by STREAM_CODEC, and TYPE is the payload's network identity.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: entity {@code entityId} stops its animation. */
public record StopAnimationPayload(int entityId) implements CustomPacketPayload {
    public static final Type<StopAnimationPayload> TYPE = new Type<>(AwId.of("stop_animation"));
    /**
     * composite writes the single entityId field with VAR_INT, so small ids take fewer bytes, and
     * reads it back through the record constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StopAnimationPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, StopAnimationPayload::entityId,
            StopAnimationPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
