/*
 * Bundles a reroll request that names the hand and an ordered list of power id strings, under the
 * focused_reroll id. The codec writes the hand flag first, then the list, and reads them back in
 * that order into the canonical constructor.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A focused reroll request: the hand used and the chosen power ids. */
public record FocusedRerollPayload(boolean offHand, List<String> powerIds) implements CustomPacketPayload {
    public static final Type<FocusedRerollPayload> TYPE = new Type<>(AwId.of("focused_reroll"));
    /**
     * The list codec writes a VarInt count and then each id as a length-prefixed UTF-8 string,
     * keeping the list order. An empty list encodes as a zero count and decodes to an empty list.
     * A true offHand is written as one byte ahead of the list.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FocusedRerollPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, FocusedRerollPayload::offHand,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), FocusedRerollPayload::powerIds,
            FocusedRerollPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
