/*
 * Delivers a spider-sense cue to a client: bearing, intensity, a directional flag, a kind code and
 * the mastery level, encoded field by field in record order.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → client: a spider-sense cue — bearing in degrees, intensity, whether it is directional, its kind and
 * the mastery level.
 */
public record SpiderSenseTinglePayload(int bearingDeg, float intensity, boolean directional, int kind, int masteryLevel) implements CustomPacketPayload {
    public static final Type<SpiderSenseTinglePayload> TYPE = new Type<>(AwId.of("spider_sense_tingle"));
    /**
     * Wire order is VarInt, float, bool, VarInt, VarInt. A bearing of 270 needs two VarInt bytes
     * because one byte holds only 0 to 127, while a negative bearing would take five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpiderSenseTinglePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SpiderSenseTinglePayload::bearingDeg,
            ByteBufCodecs.FLOAT, SpiderSenseTinglePayload::intensity,
            ByteBufCodecs.BOOL, SpiderSenseTinglePayload::directional,
            ByteBufCodecs.VAR_INT, SpiderSenseTinglePayload::kind,
            ByteBufCodecs.VAR_INT, SpiderSenseTinglePayload::masteryLevel,
            SpiderSenseTinglePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
