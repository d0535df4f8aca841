/*
 * Client report of a web strike for one ability slot. Two factories build its two shapes: a start
 * with no target, and a hit carrying the target id and launch speed.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → server: a web strike for the ability in {@code slot}. {@code action} 0 starts it; 1 reports a hit on
 * {@code targetId} at launch {@code speed}.
 */
public record SpiderStrikePayload(int action, int slot, int targetId, double speed) implements CustomPacketPayload {
    public static final Type<SpiderStrikePayload> TYPE = new Type<>(AwId.of("spider_strike"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SpiderStrikePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SpiderStrikePayload::action,
            ByteBufCodecs.VAR_INT, SpiderStrikePayload::slot,
            ByteBufCodecs.VAR_INT, SpiderStrikePayload::targetId,
            ByteBufCodecs.DOUBLE, SpiderStrikePayload::speed,
            SpiderStrikePayload::new);

    /**
     * Start uses action 0 with target -1 and speed 0 as filler. The -1 still costs five VarInt
     * bytes on the wire.
     */
    public static SpiderStrikePayload start(int slot) {
        return new SpiderStrikePayload(0, slot, -1, 0);
    }

    /**
     * Hit uses action 1 and passes the target's network id and the speed through unchanged.
     */
    public static SpiderStrikePayload hit(int slot, int targetId, double speed) {
        return new SpiderStrikePayload(1, slot, targetId, speed);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
