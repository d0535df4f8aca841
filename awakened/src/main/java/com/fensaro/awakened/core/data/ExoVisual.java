package com.fensaro.awakened.core.data;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The Exo Suit's client-visible state, synced whole as one attachment. The gear itself lives on the
 * player's {@link ExoGear}.
 *
 * <p>Booleans are packed into bit fields of single bytes; the two id lists cross the wire as
 * {@code VAR_INT} lists in a sub-record.
 */
public record ExoVisual(
    boolean suited,
    boolean flying,
    boolean jet,
    boolean afterburner,
    boolean failsafeArmed,
    boolean failsafeReady,
    boolean analyzing,
    boolean chipInstalled,
    int builtMask,               // bitmask of built parts (low 6 bits)
    boolean barrageActive,
    boolean handCannonDeploy,
    boolean visorOpen,
    int flightSpeed,             // sent as 7 bits, capped at 127
    int boostCd,
    int brakeLevel,              // 255 = sputtering sentinel (see SPUTTER_SENTINEL)
    List<Integer> taggedIds,
    List<Integer> revealedIds
) {

    /** Fully stowed/empty. */
    public static final ExoVisual STOWED =
        new ExoVisual(false, false, false, false, false, false, false, false, 0, false, false, false,
            0, 0, 0, List.of(), List.of());

    /** {@code brakeLevel} value marking the jet as sputtering. */
    public static final int SPUTTER_SENTINEL = 255;

    /** Derived: the afterburner is not active and the boost is off cooldown. */
    public boolean boostReady() {
        return !afterburner && boostCd == 0;
    }

    /** Derived: the jet is off and {@code brakeLevel} holds the sputter sentinel. */
    public boolean sputtering() {
        return !jet && brakeLevel == SPUTTER_SENTINEL;
    }

    /* ─── Wire packing: eight flags in one byte, the part mask plus two flags in another. */

    private static final int BIT_SUITED = 1;
    /**
     * All eight flags fit one byte; BIT_AFTERBURNER takes the sign bit, which the masks in
     * fromWire still test correctly.
     */
    private static final int BIT_FLYING = 1 << 1;
    private static final int BIT_JET = 1 << 2;
    private static final int BIT_FS_ARMED = 1 << 3;
    private static final int BIT_FS_READY = 1 << 4;
    private static final int BIT_ANALYZING = 1 << 5;
    private static final int BIT_CHIP = 1 << 6;
    private static final int BIT_AFTERBURNER = 1 << 7;

    /** Built parts as a bitmask. */
    private static final int MASK_PIECE_BITS = 0x3F;
    /**
     * Barrage and hand cannon sit above the six piece bits, so builtMask bits above 0x3F are
     * dropped on send.
     */
    private static final int BIT_BARRAGE = 1 << 6;
    private static final int BIT_HANDCANNON = 1 << 7;

    private byte packedFlags() {
        return (byte) ((suited ? BIT_SUITED : 0)
            | (flying ? BIT_FLYING : 0)
            | (jet ? BIT_JET : 0)
            | (afterburner ? BIT_AFTERBURNER : 0)
            | (failsafeArmed ? BIT_FS_ARMED : 0)
            | (failsafeReady ? BIT_FS_READY : 0)
            | (analyzing ? BIT_ANALYZING : 0)
            | (chipInstalled ? BIT_CHIP : 0));
    }

    private byte packedMask() {
        return (byte) ((builtMask & MASK_PIECE_BITS)
            | (barrageActive ? BIT_BARRAGE : 0)
            | (handCannonDeploy ? BIT_HANDCANNON : 0));
    }

    // 7-bit speed plus the visor bit in one byte.
    private static final int BIT_VISOR = 1 << 7;
    private static final int SPEED_BITS = 0x7F;

    private byte packedSpeed() {
        // Speed is capped to 7 bits. For example, speed 200 with the visor open sends 0xFF, which
        // decodes as speed 127, visor open.
        return (byte) (Math.min(flightSpeed, SPEED_BITS) | (visorOpen ? BIT_VISOR : 0));
    }

    // The two tag lists ride together as one sub-record field of the composite codec.
    private record TagSets(List<Integer> tagged, List<Integer> revealed) {}

    private static final StreamCodec<io.netty.buffer.ByteBuf, TagSets> TAG_SETS_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), TagSets::tagged,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), TagSets::revealed,
            TagSets::new);

    /**
     * Wire order is flags, mask, speed, boostCd, brake, tags, matching the parameter order of
     * fromWire. boostCd and brakeLevel are cut to one byte each, so values above 255 arrive
     * reduced mod 256 (256 arrives as 0). SPUTTER_SENTINEL fits: 255 is sent as byte -1 and
     * decoded as 255.
     */
    public static final StreamCodec<io.netty.buffer.ByteBuf, ExoVisual> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.BYTE, ExoVisual::packedFlags,
            ByteBufCodecs.BYTE, ExoVisual::packedMask,
            ByteBufCodecs.BYTE, ExoVisual::packedSpeed,
            ByteBufCodecs.BYTE, v -> (byte) v.boostCd,
            ByteBufCodecs.BYTE, v -> (byte) v.brakeLevel,
            TAG_SETS_CODEC, v -> new TagSets(v.taggedIds, v.revealedIds),
            ExoVisual::fromWire);

    /**
     * The & 0xFF on the byte fields undoes sign extension, giving 0..255.
     */
    private static ExoVisual fromWire(byte flags, byte mask, byte speed, byte boostCd, byte brake,
                                      TagSets tags) {
        return new ExoVisual(
            (flags & BIT_SUITED) != 0,
            (flags & BIT_FLYING) != 0,
            (flags & BIT_JET) != 0,
            (flags & BIT_AFTERBURNER) != 0,
            (flags & BIT_FS_ARMED) != 0,
            (flags & BIT_FS_READY) != 0,
            (flags & BIT_ANALYZING) != 0,
            (flags & BIT_CHIP) != 0,
            mask & MASK_PIECE_BITS,
            (mask & BIT_BARRAGE) != 0,
            (mask & BIT_HANDCANNON) != 0,
            (speed & BIT_VISOR) != 0,
            speed & SPEED_BITS,
            boostCd & 0xFF,
            brake & 0xFF,
            tags.tagged,
            tags.revealed);
    }
}
