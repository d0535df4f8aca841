package com.fensaro.awakened.core.data;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Mth;

/**
 * A player's heat visual packed into one byte (0..255) for sync.
 */
public record PyroVisual(int heatByte) {

    /** Nothing burns. */
    public static final PyroVisual COLD = new PyroVisual(0);

    /**
     * Java bytes are signed, so the mask restores 0..255. For example, 200 is sent as (byte) -56
     * and read back as 200.
     */
    public static final StreamCodec<ByteBuf, PyroVisual> STREAM_CODEC = ByteBufCodecs.BYTE
            .map(b -> new PyroVisual(b & 0xff), v -> (byte) v.heatByte);

    /**
     * The value is rounded and then clamped. 0.5 gives 128, since 127.5 rounds up. Inputs below 0
     * or above 1 pin to 0 or 255.
     */
    public static PyroVisual of(float heat01) {
        return new PyroVisual(Mth.clamp(Math.round(heat01 * 255f), 0, 255));
    }

    /** The packed value as a fraction, 0..1. */
    public float heat01() { return heatByte / 255f; }
}
