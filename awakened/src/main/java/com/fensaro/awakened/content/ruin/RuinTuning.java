/*
 * Fixed numbers for the Ruin power, kept as public static final constants and grouped by ability:
 * the decay damage-over-time and its stages, then Grip, Spread, Rush, Breach with its bore, and
 * Collapse, followed by unlock thresholds and costs. The class has no state and cannot be
 * instantiated, so every value is read by name. Names ending in TICKS count game ticks, but a few
 * values such as GRIP_MAX_SECONDS are in seconds, so units must be matched when editing. All of
 * these are compile-time constants, which Java inlines into the classes that read them, so a
 * change needs those classes recompiled as well.
 */
package com.fensaro.awakened.content.ruin;

/**
 * Every tunable number for The Ruin (Decay) power.
 */
public final class RuinTuning {

    // Theme colors for the VFX (RGB ints for particle options).
    public static final int THEME = 0x9A958F;
    /**
     * Each color is packed as 0xRRGGBB with no alpha byte, so it uses only the low 24 bits of the
     * int.
     */
    public static final int CRACK = 0x2B2826;
    public static final int FLASH = 0xEDEAE4;

    // Decay DoT.
    public static final float DOT_PER_STACK = 0.25F;
    /**
     * At the standard 20 ticks per second this is one second, and EXPIRY_TICKS of 160 spans eight
     * of these intervals, which is eight seconds.
     */
    public static final int DOT_INTERVAL_TICKS = 20;
    public static final int EXPIRY_TICKS = 160;
    /**
     * The only text value in the class; editing it changes the identifier that anything reading it
     * will match.
     */
    public static final String DOT_BALANCE_KEY = "RuinDecay";

    // Stage thresholds on total decay stacks.
    public static final int STAGE_1 = 1;
    /**
     * The thresholds ascend 1, 5, 10, 20; if one is moved past a neighbour, the stages no longer
     * follow one another in order.
     */
    public static final int STAGE_2 = 5;
    public static final int STAGE_3 = 10;
    public static final int STAGE_4 = 20;

    // Basic attack.
    public static final int MELEE_STACKS = 1;

    // [Grip]
    public static final double GRIP_RANGE = 3.5;
    public static final float GRIP_DRAIN_PER_TICK = 0.5F;
    public static final int GRIP_FIRST_STACK_TICK = 5;
    public static final double GRIP_LIFT = 0.5;
    public static final int GRIP_LOOP_TICK = 6;
    public static final int GRIP_STACK_INTERVAL = 10;
    public static final int GRIP_STACKS = 2;
    /**
     * With a base of GRIP_STACKS = 2 and this step of 0.1, a linear rise would meet
     * GRIP_STACKS_CAP of 4 at 20 points.
     */
    public static final double GRIP_STACKS_PER_POINT = 0.1;
    public static final int GRIP_STACKS_CAP = 4;
    /**
     * This one is in seconds, not ticks; at 20 ticks per second, 4.0 seconds is 80 ticks.
     */
    public static final double GRIP_MAX_SECONDS = 4.0;
    /**
     * From 4.0 seconds in steps of 0.2, a linear rise would meet the int cap of 6 at 10 points.
     */
    public static final double GRIP_MAX_SECONDS_PER_POINT = 0.2;
    public static final int GRIP_MAX_SECONDS_CAP = 6;
    public static final double GRIP_REGRAB_LOCK_PER_HELD = 1.0;
    /**
     * Sits 1.5 above GRIP_RANGE of 3.5, so the break distance is larger than the reach.
     */
    public static final double GRIP_BREAK_DISTANCE = 5.0;
    public static final int GRIP_GRACE_TICKS = 4;

    // [Spread]
    public static final int SPREAD_CONTACT_TICKS = 8;
    public static final double SPREAD_LENGTH = 14.0;
    public static final double SPREAD_NEAR_HALF = 1.0;   // width right at the player
    public static final double SPREAD_FAR_HALF = 3.25;   // width at the far edge
    public static final int SPREAD_TICKS = 20;
    public static final double SPREAD_EASE = 1.5;
    public static final double SPREAD_PALM_AHEAD = 0.60;
    public static final double SPREAD_MAX_DROP = 1.5;
    public static final double SPREAD_GROUND_REACH = 1.5;
    public static final int SPREAD_STACKS = 3;
    public static final int SPREAD_LINGER = 80;
    public static final int SPREAD_TICK_STACK_INTERVAL = 10;

    // [Rush]
    public static final double RUSH_SPEED = 1.2;
    public static final float RUSH_DRAIN_PER_TICK = 0.5F;
    public static final double RUSH_MAX_WATER_DEPTH = 1.0;
    // -- Carry mechanics --------------------------------------------------------------------
    public static final int RUSH_MIN_TICKS = 8;
    public static final int RUSH_LOOP_TICK = 4;
    public static final float RUSH_DAMAGE_REDUCTION = 0.5F;
    public static final double RUSH_STEP_BONUS = 0.5;
    public static final double RUSH_GROUND_STICK = 0.40;
    /**
     * Together with RUSH_FALL_DRAG these equal the vanilla per-tick gravity and vertical drag of
     * living entities.
     */
    public static final double RUSH_GRAVITY = 0.08;
    public static final double RUSH_FALL_DRAG = 0.98;
    public static final double RUSH_HIT_RADIUS = 1.6;
    public static final int RUSH_STACKS = 1;
    public static final double RUSH_PUSH = 0.7;
    public static final double RUSH_PUSH_LIFT = 0.25;
    public static final int RUSH_CANCEL_GRACE_TICKS = 5;
    public static final double RUSH_END_DAMPING = 0.3;
    // -- Catch, drag and slam ---------------------------------------------------------------
    public static final double RUSH_CATCH_CONE_DEG = 25.0;
    public static final int RUSH_DRAG_STACK_INTERVAL = 10;
    public static final double RUSH_DRAG_GAP = 0.3;
    public static final double RUSH_DRAG_STEP_UP = 1.1;
    public static final double RUSH_DRAG_TUMBLE = 0.6;
    public static final double RUSH_DRAG_TUMBLE_LIFT = 0.2;
    public static final float RUSH_SLAM_DAMAGE = 6.0F;
    public static final int RUSH_SLAM_STACKS = 10;
    public static final float RUSH_SLAM_PER_STACK = 0.5F;
    public static final int RUSH_SLAM_CONTACT_TICK = 5;
    public static final int RUSH_SLAM_PIN_TICKS = 20;
    public static final double RUSH_SLAM_DRIVE = 0.4;
    // -- Client-side FOV punch --------------------------------------------------------------
    public static final float RUSH_FOV_WIDEN = 0.12F;        // max fraction widened at top speed
    public static final double RUSH_FOV_SPEED_START = 0.45;  // blocks/tick where punch begins
    public static final double RUSH_FOV_SPEED_FULL = 0.9;    // blocks/tick for full punch

    // Hold sync heartbeat interval.
    public static final int HOLD_SYNC_INTERVAL = 3;
    // [Collapse Burst] payoff per stack.
    public static final float COLLAPSE_BURST_PER_STACK = 1.0F;

    // Unlocks.
    public static final int GRIP_UNLOCK = 0;
    /**
     * Unlock values ascend 0, 2, 5, 7, 10 in the same order as the ability groups; GRIP_UNLOCK at
     * 0 is the lowest.
     */
    public static final int SPREAD_UNLOCK = 2;
    public static final int RUSH_UNLOCK = 5;
    public static final int BREACH_UNLOCK = 7;
    public static final int COLLAPSE_UNLOCK = 10;

    // Costs.
    public static final float GRIP_COST = 6.0F;
    public static final float SPREAD_COST = 30.0F;
    public static final float RUSH_COST = 10.0F;
    public static final float BREACH_COST = 18.0F;
    /**
     * The largest cost here, more than twice SPREAD_COST.
     */
    public static final float COLLAPSE_COST = 70.0F;

    // [Breach]
    public static final double BREACH_REACH = 6.0;
    public static final int BREACH_CONTACT_TICK = 6;

    // Opening and pit.
    public static final int BREACH_OPENING_SIZE = 3;
    public static final int BREACH_OPENING_DEPTH = 8;
    /**
     * From 8 in steps of 0.4, a linear rise would meet the cap of 16 at 20 points.
     */
    public static final double BREACH_OPENING_DEPTH_PER_POINT = 0.4;
    public static final int BREACH_OPENING_DEPTH_CAP = 16;
    public static final int BREACH_FEET_SNAP = 2;
    public static final int BREACH_PIT_SIZE = 3;
    public static final int BREACH_PIT_DEPTH = 4;
    public static final int BREACH_PIT_STACKS = 2;
    /**
     * From 2 in steps of 0.1, a linear rise would meet the cap of 4 at 20 points.
     */
    public static final double BREACH_PIT_STACKS_PER_POINT = 0.1;
    public static final int BREACH_PIT_STACKS_CAP = 4;
    // [The Bore]
    public static final int BREACH_HOLD_TICKS = 200;
    public static final int BREACH_RISE_TICKS = 6;
    public static final double BREACH_BORE_SPEED = 0.3;
    public static final double BREACH_BORE_LEAD = 8.0;
    public static final double BREACH_BORE_MAX_LENGTH = 40.0;
    /**
     * From 40.0 in steps of 2.0, a linear rise would meet the int cap of 80 at 20 points.
     */
    public static final double BREACH_BORE_LENGTH_PER_POINT = 2.0;
    public static final int BREACH_BORE_LENGTH_CAP = 80;
    public static final int BREACH_BORE_IDLE_TICKS = 20;
    public static final int BREACH_BORE_CRACK_TICKS = 6;
    public static final double BREACH_BORE_SECTION = 1.0;
    public static final double BREACH_BORE_SHAFT_Y = 0.8;   // shaft floor height above the feet Y
    public static final float BREACH_BORE_DRAIN_PER_TICK = 0.5F;
    public static final float BREACH_BORE_ARM_ROT_START = 0.4F;
    public static final float BREACH_BORE_ARM_ROT = 0.9F;
    public static final int BREACH_BORE_ARM_RAMP_TICKS = 60;

    // [Collapse]
    public static final int COLLAPSE_CONTACT_TICK = 11;
    public static final double COLLAPSE_RADIUS_MIN = 16.0;
    /**
     * MIN, MAX and CAP ascend 16, 48, 64, which leaves 16 between MAX and CAP.
     */
    public static final double COLLAPSE_RADIUS_MAX = 48.0;
    public static final double COLLAPSE_RADIUS_CAP = 64.0;
    /**
     * Depth spans 6 to 12, six blocks between the bounds.
     */
    public static final int COLLAPSE_DEPTH_MIN = 6;
    public static final int COLLAPSE_DEPTH_MAX = 12;
    public static final int COLLAPSE_MASTERY_SPAN = 10;
    public static final double COLLAPSE_EDGE_NOISE = 0.12;
    public static final int COLLAPSE_SURFACE_SCAN_UP = 2;
    public static final int COLLAPSE_HEIGHT_CAP = 32;
    public static final double COLLAPSE_TOPPLE_TICKS_PER_BLOCK = 0.25;
    /**
     * A hard upper bound that fits comfortably in an int.
     */
    public static final int COLLAPSE_MAX_BLOCKS = 150000;
    public static final int COLLAPSE_PILLAR_HALF = 1;
    public static final int COLLAPSE_SPREAD_TICKS = 50;
    public static final int COLLAPSE_WAVE_EVERY = 2;
    public static final int COLLAPSE_RIM_TREE_REACH = 6;
    public static final int COLLAPSE_REFUSED_COOLDOWN_TICKS = 40;
    /**
     * 300 ticks is fifteen seconds and the rise of 140 ticks is seven seconds, so the rise fits
     * inside the hold.
     */
    public static final int COLLAPSE_HOLD_TICKS = 300;
    public static final int COLLAPSE_RISE_TICKS = 140;
    public static final int COLLAPSE_STACKS = 10;
    public static final double COLLAPSE_STANDING_HEIGHT = 1.0;
    public static final int COLLAPSE_LANDING_TIMEOUT_TICKS = 80;
    /**
     * 600 ticks is thirty seconds, twice COLLAPSE_HOLD_TICKS.
     */
    public static final int COLLAPSE_COOLDOWN_TICKS = 600;

    /**
     * The private constructor blocks instantiation, so the class serves only as a holder for its
     * constants.
     */
    private RuinTuning() {
    }
}
