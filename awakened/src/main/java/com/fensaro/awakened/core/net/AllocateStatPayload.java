/*
 * Sends a stat id and a signed point change from client to server as two fixed-width ints.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → server: change the points in the stat {@code statId} by {@code delta}; {@link #RESPEC} marks a respec.
 */
public record AllocateStatPayload(int statId, int delta) implements CustomPacketPayload {
    public static final Type<AllocateStatPayload> TYPE = new Type<>(AwId.of("allocate_stat"));
    public static final int RESPEC = -1;
    /**
     * Both ints use fixed four-byte INT rather than VAR_INT, so the body is always eight bytes; a
     * negative delta such as -1 would take five bytes as a var-int.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AllocateStatPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.INT, AllocateStatPayload::statId,
        ByteBufCodecs.INT, AllocateStatPayload::delta,
        AllocateStatPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
