package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → server: a web swing action for the ability in {@code slot}: 0 anchor at {@code ax/ay/az} (5 anchors
 * straight into a hang), 1 hang, 2 back to swinging, 3 timed release, 4 other end, 6/7 glide start/end,
 * 8/9 dive start/end. {@code left} is the arm that fired.
 */
public record SpiderSwingPayload(int action, int slot, double ax, double ay, double az, boolean left) implements CustomPacketPayload {
    public static final Type<SpiderSwingPayload> TYPE = new Type<>(AwId.of("spider_swing"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SpiderSwingPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SpiderSwingPayload::action,
            ByteBufCodecs.VAR_INT, SpiderSwingPayload::slot,
            ByteBufCodecs.DOUBLE, SpiderSwingPayload::ax,
            ByteBufCodecs.DOUBLE, SpiderSwingPayload::ay,
            ByteBufCodecs.DOUBLE, SpiderSwingPayload::az,
            ByteBufCodecs.BOOL, SpiderSwingPayload::left,
            SpiderSwingPayload::new);

    /** An action that carries no anchor. */
    public static SpiderSwingPayload of(int action, int slot) {
        return new SpiderSwingPayload(action, slot, 0, 0, 0, false);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
