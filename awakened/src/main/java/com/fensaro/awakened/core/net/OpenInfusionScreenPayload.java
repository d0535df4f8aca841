/*
 * Carries what the client needs to draw the infusion screen for one tank: its block position,
 * charge fraction, tier and ready flag. One composite codec writes these four fields in order and
 * reads them back in the same order.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: open the infusion screen for the tank at {@code pos}, with its charge, tier and ready flag. */
public record OpenInfusionScreenPayload(BlockPos pos, float chargeFraction, int tier, boolean ready) implements CustomPacketPayload {
    public static final Type<OpenInfusionScreenPayload> TYPE = new Type<>(AwId.of("open_infusion_screen"));
    /**
     * The codec pairs must follow the constructor's parameter order, because composite passes the
     * decoded values to the constructor by position; swapping two lines would feed a field the
     * wrong value or break decoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenInfusionScreenPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, OpenInfusionScreenPayload::pos,
            ByteBufCodecs.FLOAT, OpenInfusionScreenPayload::chargeFraction,
            ByteBufCodecs.VAR_INT, OpenInfusionScreenPayload::tier,
            ByteBufCodecs.BOOL, OpenInfusionScreenPayload::ready,
            OpenInfusionScreenPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
