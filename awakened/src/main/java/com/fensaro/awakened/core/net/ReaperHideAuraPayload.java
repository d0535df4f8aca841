/*
 * Client-to-server boolean saying whether the player hides their own Reaper aura. It is one byte
 * on the wire, rebuilt into a new record on receipt.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: whether the player hides their own Reaper aura from their view. */
public record ReaperHideAuraPayload(boolean hide) implements CustomPacketPayload {
    public static final Type<ReaperHideAuraPayload> TYPE = new Type<>(AwId.of("reaper_hide_aura"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ReaperHideAuraPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, ReaperHideAuraPayload::hide,
            ReaperHideAuraPayload::new);

    /**
     * type() returns the static TYPE, whose id the channel uses to match this payload to
     * STREAM_CODEC on the other side.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
