/*
 * Sends a single var-int action code from client to server, naming which surf action the player
 * took.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → server: an aero surf action — {@link #START}, {@link #END} or {@link #DASH}.
 */
public record AeroSurfPayload(int action) implements CustomPacketPayload {
    /**
     * The three codes the action field carries; the codec itself does not restrict action to them,
     * so any int encodes and decodes unchanged.
     */
    public static final int START = 0;
    public static final int END = 1;
    public static final int DASH = 2;

    public static final Type<AeroSurfPayload> TYPE = new Type<>(AwId.of("aero_surf"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AeroSurfPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, AeroSurfPayload::action,
        AeroSurfPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
