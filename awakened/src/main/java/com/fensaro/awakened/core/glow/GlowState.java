package com.fensaro.awakened.core.glow;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Mth;

/**
 * Per-limb glow snapshot: one intensity byte per {@link Limb} in {@link #packed} (the {@link Limb} order), a flash
 * counter plus limb mask in {@link #flash}, and a single RGB {@link #color} shared by every limb.
 */
public record GlowState(long packed, int flash, int color) {

    /** No limb glowing, white tint. */
    public static final GlowState NONE = new GlowState(0L, 0, 0xFFFFFF);

    /** {@code packed} as a var-long, {@code flash} as a var-int, {@code color} as a fixed int. */
    public static final StreamCodec<ByteBuf, GlowState> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, GlowState::packed,
            ByteBufCodecs.VAR_INT, GlowState::flash,
            ByteBufCodecs.INT, GlowState::color,
            GlowState::new);

    /** {@link #flash}'s layout: {@link Limb#mask() limb bitmask} in the low {@value #FLASH_MASK_BITS} bits, a wrapping {@link #flashSeq() sequence} above. One bit per real part. */
    private static final int FLASH_MASK_BITS = 6;

    /** The sequence wraps at 10 bits. */
    private static final int FLASH_SEQ_WRAP = 1 << 10;

    /** The intensity byte {@code limb} drives ({@link Limb#ALL} drives no single byte — use {@link #any}). */
    public float intensity(Limb limb) {
        // Each real limb owns one byte at bits 8×ordinal upward; LEFT_ARM (ordinal 2) reads bits
        // 16–23, and a byte of 0x80 gives 128/255 ≈ 0.502. ALL has no byte of its own, so it reads
        // 0.
        return limb == Limb.ALL ? 0f : (packed >>> (8 * limb.ordinal()) & 0xFF) / 255f;
    }

    /** True when ANY part carries a glow. */
    public boolean any() {
        // Looks only at the intensity bytes, so a pending flash or a non-white colour does not
        // count as glowing.
        return packed != 0L;
    }

    /** True when at least one arm carries a glow. */
    public boolean anyArm() {
        return intensity(Limb.LEFT_ARM) > 0f || intensity(Limb.RIGHT_ARM) > 0f;
    }

    /** The flash's counter (high bits) — different means a NEW pop. */
    public int flashSeq() {
        return flash >>> FLASH_MASK_BITS;
    }

    /** The flash's {@link Limb#mask() limb bitmask}. */
    public int flashMask() {
        return flash & Limb.ALL.mask();
    }

    /**
     * A copy with {@code limb} (or every limb for {@link Limb#ALL}) set to {@code intensity} ∈ [0, 1], quantized to a
     * byte; the other limbs are left untouched.
     */
    public GlowState with(Limb limb, float intensity) {
        // Quantizes to a byte, so 0.5 becomes round(127.5) = 128, and 0.5 and 0.501 land on the
        // same value.
        int b = Mth.clamp(Math.round(Mth.clamp(intensity, 0f, 1f) * 255f), 0, 255);
        long next = packed;

        for (Limb l : Limb.REAL) {
            // Only the requested limb (every limb on ALL); replace its byte with b and nothing else.
            if (limb != Limb.ALL && limb != l) continue;

            int shift = 8 * l.ordinal();
            // The long cast is needed because RIGHT_LEG's shift is 40. An int shift would wrap
            // modulo 32 and hit the wrong byte.
            next = (next & ~(0xFFL << shift)) | ((long) b << shift);
        }

        return new GlowState(next, flash, color);
    }

    /** A copy with a fresh {@code limb}-masked flash POP (the sequence advances so even an identical repeat re-fires). */
    public GlowState flashed(Limb limb) {
        // The sequence runs 0..1023 and 1023 wraps to 0. Receivers should only compare it for
        // inequality.
        int seq = (flashSeq() + 1) % FLASH_SEQ_WRAP;

        // This replaces the previous mask rather than merging it, so only this limb (or all six
        // for ALL) flashes.
        return new GlowState(packed, (seq << FLASH_MASK_BITS) | limb.mask(), color);
    }

    /** A copy tinted {@code rgb}, the limb intensities unchanged. */
    public GlowState withColor(int rgb) {
        // Drops the top byte, so 0xFF112233 is stored as 0x112233.
        return new GlowState(packed, flash, rgb & 0xFFFFFF);
    }
}
