/*
 * Sends the spider type chosen on the selection wheel to the server as one string key.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: the spider type picked on the selection wheel. */
public record SpiderSelectTypePayload(String typeKey) implements CustomPacketPayload {
    public static final Type<SpiderSelectTypePayload> TYPE = new Type<>(AwId.of("spider_select_type"));
    /**
     * STRING_UTF8 writes a VarInt byte length and then the UTF-8 bytes. For example, a
     * six-character ASCII key takes 7 bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpiderSelectTypePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, SpiderSelectTypePayload::typeKey,
            SpiderSelectTypePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
