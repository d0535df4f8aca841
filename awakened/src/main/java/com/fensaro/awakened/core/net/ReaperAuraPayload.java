/*
 * Tells a client one entity's Reaper aura tier and shown fraction, with the entity addressed by
 * its network id. The three fields encode in record order as VarInt, VarInt and float.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: entity {@code entityId}'s Reaper aura tier and shown fraction. */
public record ReaperAuraPayload(int entityId, int tier, float shownPct) implements CustomPacketPayload {
    public static final Type<ReaperAuraPayload> TYPE = new Type<>(AwId.of("reaper_aura"));
    /**
     * The order of these pairs is the byte order on the wire. Decoding passes the values to the
     * constructor in that same order, so moving a line changes the layout both sides must share.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ReaperAuraPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ReaperAuraPayload::entityId,
            ByteBufCodecs.VAR_INT, ReaperAuraPayload::tier,
            ByteBufCodecs.FLOAT, ReaperAuraPayload::shownPct,
            ReaperAuraPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
