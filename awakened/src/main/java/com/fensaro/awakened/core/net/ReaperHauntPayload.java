/*
 * Sends the haunt overlay's remaining tick count to a client as one VarInt.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: ticks left on the haunt overlay. */
public record ReaperHauntPayload(int remainingTicks) implements CustomPacketPayload {
    public static final Type<ReaperHauntPayload> TYPE = new Type<>(AwId.of("reaper_haunt"));
    /**
     * Tick counts under 128 fit in one VarInt byte. For example, 100 ticks takes one byte, 200
     * takes two, and a negative count would take five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ReaperHauntPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ReaperHauntPayload::remainingTicks,
            ReaperHauntPayload::new);

    /**
     * type() hands back the shared TYPE so the network layer can route this payload by its id.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
