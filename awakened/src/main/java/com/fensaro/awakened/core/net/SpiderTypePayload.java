/*
 * Tells a client which spider type is loaded and whether gauntlets are worn, as a string key
 * followed by one boolean byte.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: the loaded spider type and whether the player wears gauntlets. */
public record SpiderTypePayload(String typeKey, boolean hasGauntlets) implements CustomPacketPayload {
    public static final Type<SpiderTypePayload> TYPE = new Type<>(AwId.of("spider_type"));
    /**
     * The string goes out as a VarInt byte length plus UTF-8 bytes, so the boolean's offset
     * depends on the key. For example, a 5-byte key puts it at offset 6.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpiderTypePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, SpiderTypePayload::typeKey,
            ByteBufCodecs.BOOL, SpiderTypePayload::hasGauntlets,
            SpiderTypePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
