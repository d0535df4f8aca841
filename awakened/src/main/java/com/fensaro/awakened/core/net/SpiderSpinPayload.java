/*
 * Asks the client to turn its view by a fixed yaw each tick for a set number of ticks.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: spin the view {@code yawPerTick} degrees a tick for {@code ticks} ticks. */
public record SpiderSpinPayload(int ticks, float yawPerTick) implements CustomPacketPayload {
    public static final Type<SpiderSpinPayload> TYPE = new Type<>(AwId.of("spider_spin"));
    /**
     * ticks goes first as a VarInt, then yawPerTick as a float. The total turn is their product;
     * for example, 20 ticks at 18 degrees is 360 degrees.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpiderSpinPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SpiderSpinPayload::ticks,
            ByteBufCodecs.FLOAT, SpiderSpinPayload::yawPerTick,
            SpiderSpinPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
