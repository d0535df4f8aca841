package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: toggle the Reaper aura. Carries no data. */
public record ReaperToggleAuraPayload() implements CustomPacketPayload {
    /** The payload has no fields, so one shared instance serves every send. */
    public static final ReaperToggleAuraPayload INSTANCE = new ReaperToggleAuraPayload();
    public static final Type<ReaperToggleAuraPayload> TYPE = new Type<>(AwId.of("reaper_toggle_aura"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ReaperToggleAuraPayload> STREAM_CODEC = StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
