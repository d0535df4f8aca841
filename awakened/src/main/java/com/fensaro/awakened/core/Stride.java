package com.fensaro.awakened.core;

/**
 * Step recognition against a caster's measured sprint stride: a step of at
 * least {@link #RUN_FRACTION} of that stride is "running", and the burst cap is
 * derived from the same stride.
 */
public final class Stride {

    private static final float MIN_CAP = 1.5f;
    private static final float MAX_CAP = 4.0f;
    private static final float CAP_HEADROOM = 2.5f;
    private static final float RUN_FRACTION = 0.6f;

    private Stride() {
    }

    /** The burst cap, derived from the caster's stride and clamped. */
    public static float cap(double expectedSprintStride) {
        // A stride of 1.0 gives a cap of 2.5. A stride of 0.4 gives 1.0, which clamps up to 1.5,
        // and a stride of 2.0 gives 5.0, which clamps down to 4.0.
        return (float) Math.min(MAX_CAP, Math.max(MIN_CAP, CAP_HEADROOM * expectedSprintStride));
    }

    /** True when a measured step is running-length against the caster's stride. */
    public static boolean isRun(float step, double expectedSprintStride) {
        // Against a stride of 1.0, a step of 0.6 or more counts as a run.
        return step >= RUN_FRACTION * expectedSprintStride;
    }
}
