/*
 * Reports a float rage value for one entity, named by its network id, under the gamma_rage id. The
 * entity id is written as a VarInt and then the rage as a four-byte float.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The current rage value of the given entity. */
public record GammaRagePayload(int entityId, float rage) implements CustomPacketPayload {
    public static final Type<GammaRagePayload> TYPE = new Type<>(AwId.of("gamma_rage"));
    /**
     * The field order here sets the byte layout: a VarInt id, then a float. A payload for entity 5
     * with rage 0.5 encodes as one id byte followed by four float bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GammaRagePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, GammaRagePayload::entityId,
            ByteBufCodecs.FLOAT, GammaRagePayload::rage, GammaRagePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
