package com.fensaro.awakened.client.ruin;

import com.fensaro.awakened.core.Lab;

import net.minecraft.util.Mth;

/**
 * The ruin decay's client-side look: the level-to-depth ladder, the crack alphas, the grey
 * curve, and the Lab-tunable values the decay renderers and particles read.
 */
public final class RuinLook {

    /**
     * Per-stage crack opacity, read through crackAlpha.
     */
    static final Lab.Value CRACK_ALPHA_1 = Lab.CLIENT.def("ruin.crack.alpha1", 0.70, 0.0, 1.0, 0.01);
    static final Lab.Value CRACK_ALPHA_2 = Lab.CLIENT.def("ruin.crack.alpha2", 0.82, 0.0, 1.0, 0.01);
    static final Lab.Value CRACK_ALPHA_3 = Lab.CLIENT.def("ruin.crack.alpha3", 0.92, 0.0, 1.0, 0.01);
    static final Lab.Value CRACK_ALPHA_4 = Lab.CLIENT.def("ruin.crack.alpha4", 1.00, 0.0, 1.0, 0.01);
    static final Lab.Value FLASH_TICKS = Lab.CLIENT.def("ruin.flash.ticks", 9.0, 2.0, 30.0, 1.0);
    static final Lab.Value GREY_STRENGTH = Lab.CLIENT.def("ruin.grey.strength", 0.88, 0.0, 1.0, 0.01);
    static final Lab.Value GREY_START = Lab.CLIENT.def("ruin.grey.start_stacks", 4.0, 1.0, 30.0, 1.0);
    static final Lab.Value GREY_FULL = Lab.CLIENT.def("ruin.grey.full_stacks", 24.0, 2.0, 80.0, 1.0);
    static final Lab.Value GREY_DARKEN = Lab.CLIENT.def("ruin.grey.darken", 0.22, 0.0, 0.6, 0.01);

    static final Lab.Value ASH_RATE = Lab.CLIENT.def("ruin.ash.rate", 7.0, 0.0, 40.0, 0.5);
    static final Lab.Value FLAKE_RATE = Lab.CLIENT.def("ruin.flake.rate", 4.0, 0.0, 30.0, 0.5);
    static final Lab.Value PAYOUT_CHUNKS = Lab.CLIENT.def("ruin.payout.chunks_per_stack", 0.8, 0.0, 4.0, 0.1);
    static final Lab.Value CRUMBLE_TICKS = Lab.CLIENT.def("ruin.crumble.ticks", 15.0, 4.0, 20.0, 1.0);
    static final Lab.Value CRUMBLE_ASH = Lab.CLIENT.def("ruin.crumble.ash", 7.0, 0.0, 30.0, 1.0);
    static final Lab.Value CRUMBLE_CHUNKS = Lab.CLIENT.def("ruin.crumble.chunks", 3.0, 0.0, 20.0, 1.0);
    static final Lab.Value CRUMBLE_INSIDE = Lab.CLIENT.def("ruin.crumble.inside", 0.32, 0.0, 1.0, 0.01);

    static final Lab.Value COUNTER_SCALE = Lab.CLIENT.def("ruin.counter.scale", 0.85, 0.3, 2.0, 0.05);
    static final Lab.Value COUNTER_NEAR = Lab.CLIENT.def("ruin.counter.near", 16.0, 2.0, 64.0, 1.0);
    static final Lab.Value COUNTER_FAR = Lab.CLIENT.def("ruin.counter.far", 40.0, 4.0, 128.0, 1.0);
    static final Lab.Value COUNTER_DIM_TICKS = Lab.CLIENT.def("ruin.counter.dim_ticks", 30.0, 0.0, 80.0, 1.0);
    static final Lab.Value COUNTER_DIM = Lab.CLIENT.def("ruin.counter.dim", 0.35, 0.0, 1.0, 0.05);

    static final float RISE_SHARE = 0.4f;
    static final float RISE_MIN = 0.6f;
    static final float FALL_SHARE = 0.14f;
    static final float FALL_MIN = 0.2f;
    static final long PULSE_STALE_TICKS = 40L;

    /** Number of crack stages. */
    public static final int STAGES = 4;

    /**
     * Everything a decaying body renders with. {@code depth} is the continuous stage number
     * from {@link #depthOf}; {@code crumble} is the crumble progress, negative while the body
     * is not crumbling.
     */
    public record Look(
            int entityId,
            int stacks,
            float level,
            float depth,
            float grey,
            float flash,
            float crumble,
            boolean mine,
            float pop,
            float left
    ) {
        /**
         * Any crumble of 0 or more counts as crumbling. Only negative values mean the body is
         * whole.
         */
        public boolean crumbling() {
            return crumble >= 0f;
        }
    }

    private RuinLook() {}

    /**
     * Level to stage depth, continuous so every step shows: depth 1 at level 1, 2 at 5,
     * 3 at 10, 4 at 20, then logarithmic up to 5 at level 80.
     */
    public static float depthOf(float level) {
        // Examples: level 7.5 gives 2.5; level 40 gives 4 + 0.5 = 4.5; level 80 gives 5. Higher
        // levels stay at 5.
        if (level <= 0f) return 0f;
        if (level < 1f) return level / 1f;
        if (level < 5f) return 1f + (level - 1f) / 4f;
        if (level < 10f) return 2f + (level - 5f) / 5f;
        if (level < 20f) return 3f + (level - 10f) / 10f;
        float beyond = (float) (Math.log(level / 20f) / Math.log(2.0)) * 0.5f;
        return 4f + Math.min(1f, beyond);
    }

    /** 0 at {@code start}, 1 at {@code full}, smoothstepped in between. */
    static float greyOf(float level, float start, float full) {
        // An empty or inverted range becomes a hard step at full.
        if (full <= start) return level >= full ? 1f : 0f;
        return smooth(Mth.clamp((level - start) / (full - start), 0f, 1f));
    }

    /** Crack alpha of a stage 1-4; 0 for any other stage. */
    static float crackAlpha(int stage) {
        return switch (stage) {
            case 1 -> CRACK_ALPHA_1.getF();
            case 2 -> CRACK_ALPHA_2.getF();
            case 3 -> CRACK_ALPHA_3.getF();
            case 4 -> CRACK_ALPHA_4.getF();
            default -> 0f;
        };
    }

    /**
     * Smoothstep: 0 at 0, 0.5 at 0.5, 1 at 1, and flat at both ends. Input outside 0..1 is not
     * clamped.
     */
    static float smooth(float t) {
        return t * t * (3f - 2f * t);
    }

    /** Integer mixing hash. */
    static int hash(int v) {
        // All arithmetic wraps in 32 bits, so any int, negative included, is a valid input.
        v = (v ^ 0x3D) ^ (v >>> 16);
        v += v << 3;
        v ^= v >>> 4;
        v *= 0x27D4EB2D;
        v ^= v >>> 15;
        return v;
    }

    /** Touches a Lab value so this class initialises and defines all its keys. */
    public static void preloadLabKeys() {
        // Reading any one static field runs the class initialiser, which defines every key above.
        CRACK_ALPHA_1.get();
    }
}
