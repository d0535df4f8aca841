/*
 * Names one passive toggle for the server to flip; the key is the only field and travels as a
 * UTF-8 string.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: flip the passive toggle with this key. */
public record PassiveTogglePayload(String key) implements CustomPacketPayload {
    public static final Type<PassiveTogglePayload> TYPE = new Type<>(AwId.of("passive_toggle"));
    /**
     * STRING_UTF8 writes a length prefix before the bytes, and decoding rejects strings longer
     * than the codec's default maximum.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PassiveTogglePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, PassiveTogglePayload::key,
            PassiveTogglePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
