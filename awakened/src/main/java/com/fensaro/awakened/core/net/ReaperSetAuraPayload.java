/*
 * Carries the Reaper aura slider's shown fraction from client to server as one four-byte float.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: the shown fraction of the Reaper aura, from the slider. */
public record ReaperSetAuraPayload(float shownPct) implements CustomPacketPayload {
    public static final Type<ReaperSetAuraPayload> TYPE = new Type<>(AwId.of("reaper_set_aura"));
    /**
     * The float is written as is; nothing in this codec limits its range, so any value the client
     * sends reaches the reader unchanged.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ReaperSetAuraPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, ReaperSetAuraPayload::shownPct,
            ReaperSetAuraPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
