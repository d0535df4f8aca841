/*
 * Sends a screen shake to a client (origin, reach, strength, duration and fade) through a
 * hand-written codec rather than a composite.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → client: a screen shake from {@code x/y/z}, felt within {@code radius}, of {@code magnitude}, lasting
 * {@code duration} ticks plus a {@code fade}.
 */
public record ScreenShakePayload(double x, double y, double z, float radius, float magnitude, int duration, int fade) implements CustomPacketPayload {
    public static final Type<ScreenShakePayload> TYPE = new Type<>(AwId.of("screen_shake"));
    /**
     * Java evaluates the reader's constructor arguments left to right, so its reads must keep the
     * exact order of these writes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ScreenShakePayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // For example, duration 20 and fade 10 give 24 bytes of doubles, 8 of floats and
                // one VarInt byte each, 34 bytes in all.
                buf.writeDouble(p.x);
                buf.writeDouble(p.y);
                buf.writeDouble(p.z);
                buf.writeFloat(p.radius);
                buf.writeFloat(p.magnitude);
                buf.writeVarInt(p.duration);
                buf.writeVarInt(p.fade);
            },
            buf -> new ScreenShakePayload(buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readFloat(), buf.readVarInt(), buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
