/*
 * Client report of the secondary key: whether it was pressed while sneaking and whether it is
 * still held, as two one-byte booleans.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: the secondary key's state — pressed with sneak, and still held. */
public record SecondaryKeyPayload(boolean sneaking, boolean held) implements CustomPacketPayload {
    public static final Type<SecondaryKeyPayload> TYPE = new Type<>(AwId.of("secondary_key"));
    /**
     * sneaking is written before held, and the composite decodes them in the same order and passes
     * both to the constructor by position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SecondaryKeyPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, SecondaryKeyPayload::sneaking,
            ByteBufCodecs.BOOL, SecondaryKeyPayload::held,
            SecondaryKeyPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
