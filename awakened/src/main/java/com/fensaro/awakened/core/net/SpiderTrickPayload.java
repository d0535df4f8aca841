/*
 * Sends an in-air trick choice for a swing slot to the server as two VarInts.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: an in-air trick (a {@code SpiderTrick} ordinal) for the swing in {@code slot}. */
public record SpiderTrickPayload(int slot, int trick) implements CustomPacketPayload {
    public static final Type<SpiderTrickPayload> TYPE = new Type<>(AwId.of("spider_trick"));
    /**
     * slot is written before trick, and both come back in that order. The codec does no range
     * check on either value.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpiderTrickPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SpiderTrickPayload::slot,
            ByteBufCodecs.VAR_INT, SpiderTrickPayload::trick,
            SpiderTrickPayload::new);

    /**
     * type() gives the channel the id that pairs this payload with its codec.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
