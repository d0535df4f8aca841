/*
 * Holds an immutable snapshot of spider-style movement visuals and sends it over the network as
 * one flag byte followed by three doubles. The codec reads values through packedFlags and rebuilds
 * them through fromWire, so the bit layout in both methods must stay in step. The with* methods
 * copy the record with one group of values replaced.
 */
package com.fensaro.awakened.core.data;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record SpiderVisual(boolean gauntlets,
                           boolean gliding,
                           int tether,
                           boolean hanging,
                           boolean leftArm,
                           boolean diving,
                           double ax,
                           double ay,
                           double az) {

    /**
     * Tether kinds share the two-bit field at bits 4-5, so a value above 3 keeps only its low two
     * bits on the wire, and 5 arrives as 1.
     */
    public static final int TETHER_NONE = 0;
    public static final int TETHER_SWING = 1;
    public static final int TETHER_ZIP = 2;

    public static final SpiderVisual NONE = new SpiderVisual(false, false, TETHER_NONE, false, false, false, 0, 0, 0);

    public static final StreamCodec<RegistryFriendlyByteBuf, SpiderVisual> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BYTE, SpiderVisual::packedFlags,
            ByteBufCodecs.DOUBLE, SpiderVisual::ax,
            ByteBufCodecs.DOUBLE, SpiderVisual::ay,
            ByteBufCodecs.DOUBLE, SpiderVisual::az,
            SpiderVisual::fromWire);

    // Bits 0-3: gauntlets, gliding, hanging, left arm; bits 4-5: tether kind; bit 6: diving.
    private byte packedFlags() {
        // Example: gliding and hanging with TETHER_ZIP give 2 | 4 | (2 << 4) = 38; bit 7 stays
        // clear, so the byte is never negative.
        return (byte) ((gauntlets ? 1 : 0)
                | (gliding ? 2 : 0)
                | (hanging ? 4 : 0)
                | (leftArm ? 8 : 0)
                | ((tether & 0x3) << 4)
                | (diving ? 1 << 6 : 0));
    }

    /**
     * Reads each bit from the position packedFlags writes it to, and shifts the tether down before
     * masking so it comes back as 0-3.
     */
    private static SpiderVisual fromWire(byte flags, double ax, double ay, double az) {
        return new SpiderVisual(
                (flags & 1) != 0, (flags & 2) != 0, (flags >> 4) & 0x3,
                (flags & 4) != 0, (flags & 8) != 0, (flags & (1 << 6)) != 0,
                ax, ay, az);
    }

    public SpiderVisual withGauntlets(boolean on) {
        return new SpiderVisual(on, gliding, tether, hanging, leftArm, diving, ax, ay, az);
    }

    public SpiderVisual withGliding(boolean on) {
        return new SpiderVisual(gauntlets, on, tether, hanging, leftArm, diving, ax, ay, az);
    }

    /**
     * Replaces tether kind, hanging, arm side and anchor together; passing TETHER_NONE leaves the
     * given coordinates in place.
     */
    public SpiderVisual withTether(int mode, boolean hang, boolean leftArm, double ax, double ay, double az) {
        return new SpiderVisual(gauntlets, gliding, mode, hang, leftArm, diving, ax, ay, az);
    }

    public SpiderVisual withHanging(boolean on) {
        return new SpiderVisual(gauntlets, gliding, tether, on, leftArm, diving, ax, ay, az);
    }

    public SpiderVisual withDiving(boolean on) {
        return new SpiderVisual(gauntlets, gliding, tether, hanging, leftArm, on, ax, ay, az);
    }
}
