package com.fensaro.awakened.content.ruin;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Mth;

/**
 * How rotted the caster's hand is, as one byte on the wire:
 * {@code 0} = clean hand, {@code 1..MAX} = increasingly rotted.
 */
public record RuinHand(int rot) {
    public static final RuinHand NONE = new RuinHand(0);
    public static final int MAX = 10;

    /**
     * readByte is signed (-128..127). The clamp keeps any received value within 0..MAX.
     */
    public static final StreamCodec<FriendlyByteBuf, RuinHand> STREAM_CODEC =
            StreamCodec.of((buf, h) -> buf.writeByte(h.rot),
                    buf -> new RuinHand(Mth.clamp(buf.readByte(), 0, MAX)));

    /** Quantises a 0..1 amount to 0..MAX. */
    public static RuinHand of(float amount) {
        // For example, 0.34 gives 3.4, which rounds to 3, and 0.35 gives 3.5, which rounds to 4.
        return new RuinHand(Mth.clamp(Math.round(Mth.clamp(amount, 0f, 1f) * MAX), 0, MAX));
    }

    public boolean any() {
        return rot > 0;
    }

    /**
     * The crack stage for this hand: one below the rot, never negative.
     */
    public int crackStage() {
        // Rot 1 gives stage 0 and rot MAX gives stage 9. A clean hand also gives 0, so check any()
        // first.
        return Math.max(0, rot - 1);
    }

    /** Amount of the bar, 0..1. */
    public float amount() {
        return rot / (float) MAX;
    }
}
