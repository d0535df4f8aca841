/*
 * Describes a lane transit, a start and end position plus a duration in ticks, under the
 * velocity_lane_transit id. begin and end build the two kinds of message, and running tells them
 * apart on the receiving side.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * One lane transit from {@code from} to {@code to} lasting {@code duration} ticks. A zero duration means the
 * transit ended.
 */
public record LaneTransitPayload(Vec3 from, Vec3 to, int duration) implements CustomPacketPayload {
    public static final Type<LaneTransitPayload> TYPE = new Type<>(AwId.of("velocity_lane_transit"));
    /**
     * Encodes a Vec3 as three raw doubles, 24 bytes, with no compression. It works on plain
     * ByteBuf because it needs no registry access. STREAM_CODEC then uses it for both from and to.
     */
    private static final StreamCodec<ByteBuf, Vec3> VEC3 = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, Vec3::x,
            ByteBufCodecs.DOUBLE, Vec3::y,
            ByteBufCodecs.DOUBLE, Vec3::z,
            Vec3::new
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, LaneTransitPayload> STREAM_CODEC = StreamCodec.composite(
            VEC3, LaneTransitPayload::from,
            VEC3, LaneTransitPayload::to,
            ByteBufCodecs.VAR_INT, LaneTransitPayload::duration,
            LaneTransitPayload::new
    );

    public static LaneTransitPayload begin(Vec3 from, Vec3 to, int duration) {
        return new LaneTransitPayload(from, to, duration);
    }

    /**
     * Both positions are set to Vec3.ZERO because the record needs non-absent vectors for the
     * codec to write. Only the zero duration carries the meaning.
     */
    public static LaneTransitPayload end() {
        return new LaneTransitPayload(Vec3.ZERO, Vec3.ZERO, 0);
    }

    /** False on the stand-down payload. */
    public boolean running() {
        // A positive duration is the only test, so a begin call with a duration of 0 or less is
        // also read as not running. For example, duration 20 gives true and duration 0 gives
        // false.
        return duration > 0;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
