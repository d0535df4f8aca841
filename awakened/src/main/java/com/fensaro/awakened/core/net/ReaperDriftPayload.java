/*
 * Server-to-client flag for Spectral Drift: one boolean, sent as a single byte and read back into
 * the record.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: whether the player is in Spectral Drift. */
public record ReaperDriftPayload(boolean drifting) implements CustomPacketPayload {
    public static final Type<ReaperDriftPayload> TYPE = new Type<>(AwId.of("reaper_drift"));
    /**
     * With one field the body is just that byte; the Type id, not the content, tells the receiver
     * this is a drift update.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ReaperDriftPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, ReaperDriftPayload::drifting,
            ReaperDriftPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
