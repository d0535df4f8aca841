/*
 * Holds the speed-ability display state as an immutable record and sends it as five VAR_INTs and
 * one float. Gear, chosen, earnedGear, charge and speedMult travel as their own values. Every
 * other field, including colour, field radius and the unlocked count, is folded into one int by
 * flags() and split back out by unpack(), so those two methods and the bit constants between them
 * must change together. The derived accessors turn the raw values into a radius in blocks, a
 * DyeColor, combined states and a clamped charge fraction.
 */
package com.fensaro.awakened.core.data;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.DyeColor;

public record VelocityVisual(boolean overdrive,
                             int gear,
                             int chosen,
                             int earnedGear,
                             int unlocked,
                             boolean sprinting,
                             boolean phasing,
                             boolean timeless,
                             boolean tunnel,
                             boolean diving,
                             boolean transit,
                             boolean forcing,
                             boolean billing,
                             boolean coyote,
                             int charge,
                             float speedMult,
                             int colorId,
                             int fieldRadiusHalves,
                             boolean fieldClosing,
                             boolean trail) {

    public static final float NO_SPEED_MULT = 1f;
    /**
     * Default state: all states off, no gear or charge, normal speed, red colour, and the trail
     * turned on.
     */
    public static final VelocityVisual NONE = new VelocityVisual(false, 0, 0, 0, 0, false, false, false, false, false, false,
            false,
            false,
            false, 0, NO_SPEED_MULT, DyeColor.RED.getId(), 0, false, true);

    /**
     * Charge value that chargeFraction maps to 1.0.
     */
    public static final int CHARGE_FULL = 100;
    /**
     * Largest radius the seven-bit field can carry: 127 halves, or 63.5 blocks.
     */
    public static final int MAX_FIELD_RADIUS_HALVES = 0x7F;
    /**
     * Bits 0-7 hold single flags, 8-11 the colour id, 12-18 the field radius, 19-21 more flags,
     * 22-24 the unlocked count and bit 25 the trail flag; these ranges must not overlap.
     */
    private static final int F_OVERDRIVE = 1;
    private static final int F_SPRINTING = 1 << 1;
    private static final int F_PHASING = 1 << 2;
    private static final int F_TIMELESS = 1 << 3;
    private static final int F_TUNNEL = 1 << 4;
    private static final int F_FORCING = 1 << 5;
    private static final int F_COYOTE = 1 << 6;
    private static final int F_BILLING = 1 << 7;
    private static final int COLOR_SHIFT = 8;
    /**
     * Four bits give ids 0-15, and a larger id keeps only its low four bits.
     */
    private static final int COLOR_MASK = 0x0F;
    private static final int FIELD_RADIUS_SHIFT = 12;
    private static final int FIELD_RADIUS_MASK = 0x7F;
    private static final int F_FIELD_CLOSING = 1 << 19;
    private static final int F_DIVING = 1 << 20;
    private static final int F_TRANSIT = 1 << 21;
    private static final int UNLOCKED_SHIFT = 22;
    /**
     * Three bits, so unlocked travels as 0-7 and higher counts wrap.
     */
    private static final int UNLOCKED_MASK = 0x07;
    private static final int F_TRAIL = 1 << 25;

    public static final StreamCodec<RegistryFriendlyByteBuf, VelocityVisual> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, VelocityVisual::flags,
            ByteBufCodecs.VAR_INT, VelocityVisual::gear,
            ByteBufCodecs.VAR_INT, VelocityVisual::chosen,
            ByteBufCodecs.VAR_INT, VelocityVisual::earnedGear,
            ByteBufCodecs.VAR_INT, VelocityVisual::charge,
            ByteBufCodecs.FLOAT, VelocityVisual::speedMult,
            VelocityVisual::unpack);

    /**
     * Example: overdrive and sprinting with colour id 14 and a radius of 7 halves give 1 | 2 | (14
     * << 8) | (7 << 12) = 32259.
     */
    private int flags() {
        return (overdrive ? F_OVERDRIVE : 0)
                | (sprinting ? F_SPRINTING : 0)
                | (phasing ? F_PHASING : 0)
                | (timeless ? F_TIMELESS : 0)
                | (tunnel ? F_TUNNEL : 0)
                | (forcing ? F_FORCING : 0)
                | (coyote ? F_COYOTE : 0)
                | (billing ? F_BILLING : 0)
                | ((colorId & COLOR_MASK) << COLOR_SHIFT)
                | ((fieldRadiusHalves & FIELD_RADIUS_MASK) << FIELD_RADIUS_SHIFT)
                | (fieldClosing ? F_FIELD_CLOSING : 0)
                | (diving ? F_DIVING : 0)
                | (transit ? F_TRANSIT : 0)
                | ((unlocked & UNLOCKED_MASK) << UNLOCKED_SHIFT)
                | (trail ? F_TRAIL : 0);
    }

    /**
     * Arguments arrive in the codec's field order, not the record's, and each packed field is
     * shifted down before masking to undo flags().
     */
    private static VelocityVisual unpack(int flags, int gear, int chosen, int earnedGear, int charge, float speedMult) {
        return new VelocityVisual(
                (flags & F_OVERDRIVE) != 0,
                gear,
                chosen,
                earnedGear,
                (flags >> UNLOCKED_SHIFT) & UNLOCKED_MASK,
                (flags & F_SPRINTING) != 0,
                (flags & F_PHASING) != 0,
                (flags & F_TIMELESS) != 0,
                (flags & F_TUNNEL) != 0,
                (flags & F_DIVING) != 0,
                (flags & F_TRANSIT) != 0,
                (flags & F_FORCING) != 0,
                (flags & F_BILLING) != 0,
                (flags & F_COYOTE) != 0,
                charge,
                speedMult,
                (flags >> COLOR_SHIFT) & COLOR_MASK,
                (flags >> FIELD_RADIUS_SHIFT) & FIELD_RADIUS_MASK,
                (flags & F_FIELD_CLOSING) != 0,
                (flags & F_TRAIL) != 0);
    }

    /**
     * Example: 7 halves give 3.5 blocks.
     */
    public double fieldRadius() {
        return fieldRadiusHalves / 2.0;
    }

    public DyeColor color() {
        return DyeColor.byId(colorId);
    }

    /**
     * Diving does not stop running; only the tunnel flag does.
     */
    public boolean running() {
        return overdrive && sprinting && !tunnel;
    }

    /**
     * True for either the tunnel or the diving flag, so callers treat both as one state.
     */
    public boolean tunnelling() {
        return tunnel || diving;
    }

    public boolean charging() {
        return charge > 0;
    }

    /**
     * Divides charge by CHARGE_FULL and clamps the result to 0-1, so 50 gives 0.5, 150 gives 1 and
     * a negative charge gives 0.
     */
    public float chargeFraction() {
        return Math.max(0f, Math.min(1f, charge / (float) CHARGE_FULL));
    }
}
