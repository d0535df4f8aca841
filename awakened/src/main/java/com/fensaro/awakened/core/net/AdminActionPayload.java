package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → server: an admin action, scoped to a power id and carrying one action-specific int.
 */
public record AdminActionPayload(int action, String powerId, int intArg) implements CustomPacketPayload {
    /**
     * action and intArg are var-ints, so small values take one byte but any negative intArg costs
     * five.
     */
    public static final Type<AdminActionPayload> TYPE = new Type<>(AwId.of("admin_action"));
    /** {@code action}, {@code powerId}, then {@code intArg}. */
    public static final StreamCodec<RegistryFriendlyByteBuf, AdminActionPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, AdminActionPayload::action,
        ByteBufCodecs.STRING_UTF8, AdminActionPayload::powerId,
        ByteBufCodecs.VAR_INT, AdminActionPayload::intArg,
        AdminActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
