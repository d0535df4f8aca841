/*
 * Gathers the fixed tuning values for the void in one holder that cannot be instantiated: its id,
 * cost and drain rates, sync interval, radii, centre lift, head tilt and the fall-related
 * constants.
 */
package com.fensaro.awakened.content.limitless.domain;

public final class VoidTuning {
    public static final String ID = "limitless_void";

    public static final float COST = 50.0F;
    public static final float DRAIN_PER_SECOND = 30f;
    public static final float DRAIN_RAMP_PER_SECOND = 10f;

    public static final int SYNC_TICKS = 5;
    public static final int UNLOCK = 10;

    public static final double RADIUS = 12;
    public static final double MAX_RADIUS = 16.0;

    public static final double CENTRE_LIFT = 1.2;

    public static final float HEAD_TILT = -55f;

    public static final int MOB_SLOW_FALL = 80;
    public static final double PIN_SLACK = 0.25;

    public static final double SAFE_RADIUS = 4.0;
    public static final int SAFE_DROP = 6;

    /**
     * The private constructor keeps this a pure constant holder.
     */
    private VoidTuning() {}
}
