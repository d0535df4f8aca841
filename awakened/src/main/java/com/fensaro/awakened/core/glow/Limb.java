package com.fensaro.awakened.core.glow;

/**
 * The six real body parts a {@link GlowState} lights up independently, plus {@link #ALL} — every limb at once.
 * A real part's ordinal is its byte index in {@link GlowState#packed()}.
 */
public enum Limb {
    /**
     * Declaration order is the wire layout: the ordinal picks both the packed byte and the mask
     * bit. Reordering or inserting here changes what synced data means.
     */
    HEAD,
    BODY,
    LEFT_ARM,
    RIGHT_ARM,
    LEFT_LEG,
    RIGHT_LEG,
    /**
     * Not a channel of its own: {@link GlowState#with} fans it out across {@link #REAL}, and its {@link #mask()}
     * covers all six parts.
     */
    ALL;

    /** The six real parts — {@link GlowState}'s packed byte index matches {@link Enum#ordinal()} here. */
    public static final Limb[] REAL = { HEAD, BODY, LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG };

    /** One bit per real part (by ordinal); {@link #ALL} is all six. */
    public int mask() {
        // ALL gives (1 << 6) - 1 = 0x3F and LEFT_LEG gives 1 << 4 = 0x10. The flash mask holds
        // only FLASH_MASK_BITS (6) bits, so a seventh real part would spill into the sequence.
        return this == ALL ? (1 << REAL.length) - 1 : 1 << ordinal();
    }

    /** True for the arm limbs. */
    public boolean isArm() {
        return this == LEFT_ARM || this == RIGHT_ARM;
    }
}
