/*
 * Sends the block position where the client wants an infusion to begin; the position is the
 * packet's only field.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → server: begin an infusion at the block at {@link #pos}.
 */
public record BeginInfusionPayload(BlockPos pos) implements CustomPacketPayload {
    public static final Type<BeginInfusionPayload> TYPE = new Type<>(AwId.of("begin_infusion"));
    /**
     * Reuses BlockPos's own stream codec for the single field and rebuilds the record through the
     * canonical constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BeginInfusionPayload> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC, BeginInfusionPayload::pos,
        BeginInfusionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
