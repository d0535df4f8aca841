/*
 * Holds the brawler kit's tuning as static constants, grouped by combo, tier, sound, camera
 * feedback and each ability. It also has four small stateless helpers that turn those constants
 * into derived values. Names ending in _TICKS count game ticks and names ending in _MS count
 * milliseconds, so the two kinds of value cannot be swapped. TIER_FROM, TIER_COLOR and TIER_KEY
 * are parallel arrays with one entry per tier index 0 through 5, so adding a tier means extending
 * all three together. The class keeps no state and cannot be instantiated.
 */
package com.fensaro.awakened.content.brawler;

public final class BrawlerTuning {

    /**
     * The private constructor blocks instances, so every member is reached statically.
     */
    private BrawlerTuning() {}

    // THEME
    public static final int THEME = 0xFF9A2E;
    public static final int PALE  = 0xFFE9B0;

    // COMBO

    public static final int COMBO_WINDOW_TICKS = 60;
    public static final int MAX_STACKS_PER_ACTION = 4;
    /**
     * With TIER_FROM, a count of 2 is also the point where tier() first returns TIER_SPAR.
     */
    public static final int COMBO_SHOW_FROM = 2;

    /**
     * damageBonus reads these three values. Below BANK_RAMP_POINTS the bonus climbs quadratically.
     * From there it rises linearly at BANK_PER_POINT per point until BANK_MAX caps it, which
     * happens at a count of 15.
     */
    public static final float BANK_PER_POINT = 0.01F;
    public static final int BANK_RAMP_POINTS = 10;
    public static final float BANK_MAX = 0.15F;

    /** Per transition-pip bonus on an ability's payoff damage. */
    public static final float TRANSITION_PIP_BONUS = 0.06F;

    /** Stamina-refund fraction granted on tier-up. */
    public static final float TIER_UP_STAMINA_REFUND = 0.05F;

    /** Cadence of the fist count, in ticks. */
    public static final int FIST_COUNT_CADENCE_TICKS = 6;

    /**
     * The values must stay consecutive from 0, because tier() returns the loop index it matched
     * rather than one of these names. FLOW_TIER is TIER_RAMPAGE, which tier() first returns at a
     * count of 10.
     */
    public static final int TIER_NONE      = 0;
    public static final int TIER_SPAR      = 1;
    public static final int TIER_BRAWL     = 2;
    public static final int TIER_RAMPAGE   = 3;
    public static final int TIER_SAVAGE    = 4;
    public static final int TIER_UNCHAINED = 5;

    /**
     * Minimum count for each tier. The list must stay ascending, because tier() lets the last
     * threshold met win. The leading 0 is never read, since the loop starts at index 1.
     */
    public static final int[] TIER_FROM = {0, 2, 5, 10, 15, 25};

    /**
     * Indexes 0 and 1 share the same near-white, and the last entry repeats the GOLD value
     * declared further down.
     */
    public static final int[] TIER_COLOR = {
            0xF4F4F4,
            0xF4F4F4,
            0xFFD84A,
            0xFF8C1A,
            0xFF3A2E,
            0xFFC533
    };

    /**
     * Lowercase names in the same order as the TIER_ constants.
     */
    public static final String[] TIER_KEY = {
            "none", "spar", "brawl", "rampage", "savage", "unchained"
    };

    /**
     * Maps a combo count to a tier index by checking every threshold from index 1 up and keeping
     * the highest index whose threshold is met. For example, 12 meets 2, 5 and 10 but not 15,
     * giving 3 (TIER_RAMPAGE). A count of 1, 0 or any negative count gives TIER_NONE, and 25 or
     * more gives TIER_UNCHAINED.
     */
    public static int tier(int count) {
        int t = TIER_NONE;
        for (int i = 1; i < TIER_FROM.length; i++) if (count >= TIER_FROM[i]) t = i;
        return t;
    }

    /**
     * Turns a count into a fractional damage bonus. Zero or negative counts give 0. Below 10 the
     * bonus is 0.01·c²/10, so 5 gives 0.025 and 9 gives 0.081. At 10 the linear branch gives 0.10,
     * the same value the curve would reach, so there is no jump. 12 gives 0.12, and 15 or more
     * stays at 0.15.
     */
    public static float damageBonus(int count) {
        if (count <= 0) return 0F;
        if (count < BANK_RAMP_POINTS) {
            return (BANK_PER_POINT * count * count) / BANK_RAMP_POINTS;
        }
        return Math.min(BANK_MAX, BANK_PER_POINT * count);
    }

    // FLOW and combo-end tuning

    /** The tier where the flow payoff becomes available. */
    public static final int FLOW_TIER = TIER_RAMPAGE;

    /** Melee damage reduction fraction in flow. */
    public static final float FLOW_MELEE_REDUCTION = 0.30F;

    /** Mastery granted per combo step when a combo ends. */
    public static final double COMBO_END_MASTERY_PER_STEP = 4.0D;

    /** Mastery granted per transition when a combo ends. */
    public static final double COMBO_END_MASTERY_PER_TRANSITION = 6.0D;

    /** Pop scale peaks, and the floor a restarted pop begins from. */
    public static final float POP_PEAK            = 1.6F;
    /**
     * These keep the order POP_RESTART_FLOOR (1.35) < POP_PEAK (1.6) < POP_PEAK_TENTH (1.9).
     */
    public static final float POP_PEAK_TENTH      = 1.9F;
    public static final float POP_RESTART_FLOOR   = 1.35F;

    /** Pop timing / flash timing. */
    public static final int POP_ATTACK_MS    = 50;
    /**
     * POP_ATTACK_MS takes 50 of the 300 ms that POP_MS spans.
     */
    public static final int POP_MS           = 300;
    public static final int POP_TENTH_HOLD_MS = 100;
    public static final int FLASH_MS         = 100;

    /** Tier-up shake duration and amplitude. */
    public static final int TIER_UP_SHAKE_MS = 250;
    /**
     * The horizontal amplitude is twice the vertical one.
     */
    public static final float TIER_UP_SHAKE_X = 2.0F;
    public static final float TIER_UP_SHAKE_Y = 1.0F;

    /** Rank label slam-in. */
    public static final int RANK_SLAM_MS  = 400;
    /**
     * A scale factor, not a duration, unlike its neighbours RANK_SLAM_MS and RANK_FLASH_MS.
     */
    public static final float RANK_SLAM_FROM = 2.2F;
    public static final int RANK_FLASH_MS = 50;

    /** Jitter and wobble. */
    public static final int JITTER_MS  = 100;
    public static final float JITTER_PX = 1.0F;
    public static final float WOBBLE_PX = 0.5F;

    /** Hurry warning: flicker and bob. */
    public static final int HURRY_TICKS = 10;
    public static final int FLICKER_PERIOD_MS = 100;
    public static final float BOB_PX = 1.0F;

    /** Drop fade length and the count from which a summary shows. */
    public static final int DROP_FADE_MS      = 400;
    /**
     * A count of 8 falls inside TIER_BRAWL (5 to 9), so this threshold is not tied to a tier
     * boundary.
     */
    public static final int DROP_SUMMARY_FROM = 8;

    /** Summary hold, fade tail, and the new-best display time. */
    public static final int SUMMARY_HOLD_MS = 1500;
    /**
     * Hold plus fade adds up to 2000 ms for the summary.
     */
    public static final int SUMMARY_FADE_MS = 500;
    public static final int NEW_BEST_MS     = 1500;

    /** Summary scale and the spent blowout. */
    public static final float SUMMARY_SCALE         = 1.2F;
    /**
     * The blowout scale is more than twice SUMMARY_SCALE.
     */
    public static final float SPENT_BLOWOUT_SCALE   = 2.6F;
    public static final int   SPENT_BLOWOUT_MS      = 400;

    /** Spent and free label durations. */
    public static final int SPENT_LABEL_MS = 500;
    public static final int FREE_LABEL_MS  = 1500;

    /**
     * GOLD equals the TIER_UNCHAINED entry of TIER_COLOR.
     */
    public static final int GOLD = 0xFFC533;
    public static final int GREY = 0x9A9A9A;

    // SOUND bank for the pling ladder

    /** Semitone steps above the root for the pling ladder. */
    public static final int[] PLING_SEMITONES = {0, 2, 4, 7, 9, 12, 14, 16, 19, 21, 24};

    /**
     * PLING_SEMITONES has 11 steps that repeat the 0, 2, 4, 7, 9 pattern across two octaves, so
     * its top step is 24 semitones above the root.
     */
    public static final float PLING_BASE_PITCH = 0.5F;
    public static final float PLING_VOL_FIST = 0.35F;
    /**
     * Ability plings are set louder than fist plings.
     */
    public static final float PLING_VOL_ABILITY = 0.6F;

    public static final int KNOCKBACK_EVERY = 5;
    public static final float KNOCKBACK_PITCH = 1.3F;
    public static final float KNOCKBACK_VOL = 0.5F;

    /**
     * HURRY_MIN_COUNT and DROP_SOUND_MIN both equal 5, the TIER_BRAWL threshold in TIER_FROM.
     */
    public static final int HURRY_MIN_COUNT = 5;
    public static final int HURRY_SECOND_TICKS = 5;
    public static final float HURRY_PITCH = 1.6F;
    public static final float HURRY_VOL = 0.35F;

    /** On-drop sounds. */
    public static final int DROP_SOUND_MIN = 5;
    /**
     * Three pitches in falling order. DROP_BASS_GAP_TICKS is the gap between notes, so two gaps
     * separate the first note from the last.
     */
    public static final float[] DROP_BASS_PITCH = {1.0F, 0.75F, 0.55F};
    /** Ticks between the bass notes on a drop. */
    public static final int DROP_BASS_GAP_TICKS = 3;
    /** Pitch of the break sound on a drop. */
    public static final float DROP_BREAK_PITCH = 0.7F;

    /** Cash-in explosion pitch and volume, and the chord pitches. */
    public static final float CASH_IN_EXPLODE_PITCH = 1.25F;
    public static final float CASH_IN_EXPLODE_VOL   = 0.7F;
    /**
     * The two chord pitches are a factor of four apart.
     */
    public static final float[] CASH_IN_CHORD = {0.5F, 2.0F};

    /** Volume multiplier for stingers as heard by other players. */
    public static final float STINGER_OTHERS = 0.5F;

    // VISUALS tuning

    public static final float SHAKE_DEG_PER_MAGNITUDE = 25.0F;

    /** Fist-hit shake at brawl. */
    public static final float SHAKE_HIT_BRAWL_DEG = 0.25F;
    /**
     * Fist-hit shakes grow with tier: 0.25°, 0.4° and 0.5°. Through shakeMagnitude these become
     * 0.01, 0.016 and 0.02.
     */
    public static final int SHAKE_HIT_BRAWL_TICKS = 3;

    /** Fist-hit shake at rampage. */
    public static final float SHAKE_HIT_RAMPAGE_DEG = 0.4F;
    public static final int SHAKE_HIT_RAMPAGE_TICKS = 3;
    /** Fist-hit shake at savage. */
    public static final float SHAKE_HIT_SAVAGE_DEG = 0.5F;
    public static final int SHAKE_HIT_SAVAGE_TICKS = 4;

    /** Shake on tier-up. */
    public static final float SHAKE_TIER_UP_DEG = 1.0F;
    /**
     * Through shakeMagnitude, 1.0° becomes 0.04.
     */
    public static final int SHAKE_TIER_UP_TICKS = 6;

    /** Shake when a mark lands, and its heavy form. */
    public static final float SHAKE_MARK_DEG = 0.6F;
    public static final int SHAKE_MARK_TICKS = 4;
    /**
     * The heavy mark shake has double the angle and 1.5 times the ticks of the normal mark shake.
     */
    public static final float SHAKE_MARK_HEAVY_DEG = 1.2F;
    public static final int SHAKE_MARK_HEAVY_TICKS = 6;

    // FOV kick

    public static final float FOV_KICK_DEG = 4.0F;

    /** FOV kick duration. */
    public static final int FOV_KICK_MS = 400;

    /**
     * Radius for shaking nearby players, in blocks.
     */
    public static final double SHAKE_WORLD_RADIUS = 16.0D;

    public static final int UNCHAINED_FIST_CRITS = 2;

    /** Hitstop on a punch. */
    public static final int HITSTOP_PUNCH = 2;
    /** Hitstop on a punch at {@link #TIER_SAVAGE}. */
    public static final int HITSTOP_PUNCH_SAVAGE = 3;
    /** Hitstop on heavy hits. */
    public static final int HITSTOP_HEAVY = 4;

    public static final int DISPLACE_FREE_TICKS = 6;

    /**
     * Converts a shake given in visual degrees into a magnitude by dividing by 25. So 1.0° becomes
     * 0.04 and 0.25° becomes 0.01. The mapping is linear: 0 gives 0, and a negative input keeps
     * its sign.
     */
    public static float shakeMagnitude(float visualDegrees) {
        return visualDegrees / SHAKE_DEG_PER_MAGNITUDE;
    }

    // PUNCH

    public static final float PUNCH_DAMAGE = 2.0F;
    /**
     * This matches FIST_COUNT_CADENCE_TICKS, which is also 6.
     */
    public static final int PUNCH_CADENCE_TICKS = 6;
    public static final int PUNCH_REOPEN_TICKS = 6;
    public static final double PUNCH_REACH = 4.5;
    /**
     * Reach while airborne is 0.7 blocks longer than on the ground.
     */
    public static final double PUNCH_REACH_AIRBORNE = 5.2;
    /**
     * A half-angle, so the full cone is 60°.
     */
    public static final double PUNCH_CONE_HALF_DEG = 30.0;
    public static final double PUNCH_AIRBORNE_SCAN = 8.0;
    public static final double PUNCH_SEPARATION = 1.2;
    public static final float PUNCH_MARK_BONUS = 0.30F;
    /**
     * The wall variant of the mark bonus is 0.10 higher.
     */
    public static final float PUNCH_MARK_BONUS_WALL = 0.40F;
    /** Stamina per punch. */
    public static final float PUNCH_STAMINA = 0.75F;
    public static final double PUNCH_AIR_IMPULSE = 0.05;
    public static final double PUNCH_AIR_LIFT = 0.06;
    public static final float PUNCH_AIR_SPIN_DEG = 25.0F;

    /** Hitstop on every fist connect. */
    public static final int PUNCH_HITSTOP = 1;

    /** Hitstop once a punch streak builds. */
    public static final int PUNCH_HITSTOP_STREAK = 3;

    /** Ticks after which a punch streak is forgotten. */
    public static final int PUNCH_STREAK_FORGET_TICKS = 20;

    /** Key for the per-target balance ledger. */
    public static final String PUNCH_BALANCE_KEY = "BrawlerPunch";

    // MARK

    /** Mark duration per target state. */
    public static final int MARK_AIRBORNE_TICKS = 30;
    /**
     * Grounded and pinned marks last 44 ticks, while airborne marks last 30.
     */
    public static final int MARK_GROUNDED_TICKS = 44;
    public static final int MARK_PINNED_TICKS   = 44;

    /** Diminishing multipliers for repeated marks. */
    public static final float[] MARK_LADDER = {1.00F, 0.80F, 0.65F, 0.50F, 0.40F};

    /** Ticks to recover one rung of the ladder. */
    public static final int MARK_LADDER_RECOVER_TICKS = 60;

    public static final int MARK_MIN_TICKS = 5;

    /**
     * At 20 ticks per second, 240 ticks is twelve seconds.
     */
    public static final int LEDGER_FORGET_TICKS = 240;

    public static final double BOSS_DISPLACEMENT = 0.35;

    /** Slowness amplifier for marked players. */
    public static final int MARK_PLAYER_SLOWNESS_AMP = 1;

    /**
     * Four heights in falling order. Passed through launchSpeedFor, 2.0 would need about 0.566 and
     * 1.2 about 0.438.
     */
    public static final double[] HANG_HEIGHT = {2.0, 1.7, 1.4, 1.2};

    public static final double HANG_GRAVITY = 0.25;
    /**
     * HANG_BUDGET_TICKS has the same value as COMBO_WINDOW_TICKS.
     */
    public static final int HANG_BUDGET_TICKS = 60;
    public static final double HANG_APEX_SPEED = 0.02;
    /**
     * HANG_RISE_TIMEOUT has the same value as LIFT_RISE_TIMEOUT, and HANG_APEX_SPEED has the same
     * value as LIFT_APEX_SPEED.
     */
    public static final int HANG_RISE_TIMEOUT = 16;
    public static final double HANG_BOUNCE_FACTOR = 0.35;
    public static final double HANG_LAUNCH_DRIFT = 0.15;
    public static final double HANG_CEILING_MARGIN = 0.5;

    public static final double GROUND_SLAM_SPEED = 1.2;
    /** Descent speed that presses a struck target onto the ground. */
    public static final double GROUND_PRESS_SPEED = 0.2;
    public static final double SETTLE_ACCEL = 0.14;
    public static final double SETTLE_SPEED_MAX = 1.6;
    public static final int SETTLE_MAX_TICKS = 40;

    /** Mark tell interval, count, range and cone. */
    public static final int MARK_TELL_INTERVAL = 2;
    /**
     * MARK_TELL_RANGE and MARK_TELL_CONE_HALF_DEG have the same values as SHAKE_WORLD_RADIUS and
     * PUNCH_CONE_HALF_DEG.
     */
    public static final int MARK_TELL_MAX = 3;
    public static final double MARK_TELL_RANGE = 16.0;
    public static final double MARK_TELL_CONE_HALF_DEG = 30.0;
    /** Mark spin, in degrees. */
    public static final float MARK_SPIN_DEG = 7.0F;

    /** Transition-pip count ceiling */
    public static final int TRANSITION_PIPS_MAX = 5;

    public static final float UNLIFTABLE_HEIGHT = 2.5F;
    public static final float UNLIFTABLE_WIDTH = 1.5F;

    /** Stamina refund fraction on a whiff. */
    public static final float WHIFF_REFUND = 0.65F;

    // RISING HOOK

    public static final float HOOK_STAMINA = 6.0F;
    public static final int HOOK_CAST_TICKS = 6;
    public static final float HOOK_DAMAGE = 4.0F;
    public static final double HOOK_REACH = 3.6;
    public static final double HOOK_CONE_HALF_DEG = 35.0;
    public static final float HOOK_BONUS_AIRBORNE = 0.20F;
    /**
     * Among the hook's target states, the pinned-and-hauled bonus (0.90) is the largest.
     */
    public static final float HOOK_BONUS_GROUNDED = 0.40F;
    public static final float HOOK_BONUS_PINNED = 0.40F;
    public static final float HOOK_BONUS_PINNED_WALL = 0.50F;
    public static final float HOOK_BONUS_PINNED_HAULED = 0.90F;
    /**
     * Both stack counts stay within MAX_STACKS_PER_ACTION (4).
     */
    public static final int ABILITY_STACKS = 2;
    public static final int ABILITY_STACKS_TRANSITION = 3;

    public static final double LIFT_APEX_GAP = 0.3;
    public static final double LIFT_MIN_HEIGHT = 0.4;

    public static final double LIFT_APEX_DRAG = 0.2;
 public static final double LIFT_APEX_SPEED = 0.02;
    public static final int LIFT_RISE_TIMEOUT = 16;
    public static final int LIFT_HOVER_MAX = 30;
    public static final int LIFT_TICKET_TIMEOUT = 100;
    public static final int LIFT_JUMP_GRACE = 6;
 /**
  * In the game's pitch convention a negative angle looks upward, so this is 25° above level.
  */
 public static final float LIFT_LOOK_UP_PITCH = -25.0F;
    public static final int LIFT_GROUND_GRACE_TICKS = 5;
 public static final int LIFT_RISE_MIN_TICKS = 2;

    // SLEDGE DROP tuning

    public static final float SLEDGE_STAMINA = 8.0F;
    public static final int SLEDGE_CAST_TICKS = 7;
    public static final float SLEDGE_DAMAGE = 6.0F;
    public static final double SLEDGE_CONE_REACH = 3.2;
    /**
     * A half-angle, so the full cone spans 100°.
     */
    public static final double SLEDGE_CONE_HALF_DEG = 50.0;
    public static final double SLEDGE_RING_RADIUS = 3.5;
    /**
     * The spike ring radius is 1.5 blocks wider than the normal one.
     */
    public static final double SLEDGE_RING_RADIUS_SPIKE = 5.0;
    public static final double SLEDGE_SHOVE_SPEED = 0.55;
    public static final int SLEDGE_SHOVE_TICKS = 4;

    /** Descent speed of the dive, in blocks per tick. */
    public static final double SLEDGE_DIVE_SPEED = 1.2;
    /** Minimum dive speed. */
    public static final double SLEDGE_DIVE_MIN_SPEED = 0.15;
    /** Dive hard timeout (ticks) */
    public static final int SLEDGE_DIVE_MAX_TICKS = 40;

    public static final double SLEDGE_LEAP_RANGE = 6.0;
    public static final double SLEDGE_LEAP_CONE_HALF_DEG = 40.0;
    public static final double SLEDGE_AIR_RANGE = 8.0;
    /**
     * The air cone is wider and longer than the leap cone: 65° against 40°, and 8 blocks against
     * 6.
     */
    public static final double SLEDGE_AIR_CONE_HALF_DEG = 65.0;

    public static final double SLEDGE_AIR_ANY_ANGLE = 3.0;

    /** Landing overshoot on a leap. */
    public static final double SLEDGE_LEAP_OVERSHOOT = 0.3;

    public static final double SLEDGE_LEAP_MIN_HOP = 0.9;

    public static final double SLEDGE_HOME_PER_BLOCK = 0.35;

    public static final double SLEDGE_HOME_MAX = 0.6;

    /** Arrival padding for a leap. */
    public static final double SLEDGE_ARRIVE_PAD = 1.0;

    public static final double SLEDGE_RESCUE_PAD = 2.0;

    public static final int SLEDGE_TRAVEL_MAX_TICKS = 20;

    public static final double SLEDGE_DOME_SCALE = 0.55;
    public static final int SLEDGE_DOME_LIFETIME = 10;
    public static final double SLEDGE_RING_OUTER_SCALE = 1.45;
    public static final int SLEDGE_RING_OUTER_LIFETIME = 5;
    public static final float SLEDGE_SHAKE_OWNER_DEG = 0.5F;
    /**
     * The spike owner shake is almost twice the normal 0.5°.
     */
    public static final float SLEDGE_SHAKE_OWNER_SPIKE_DEG = 0.9F;
    public static final int SLEDGE_SHAKE_OWNER_TICKS = 5;
    /**
     * For the sledge, the airborne and pinned-wall bonuses (0.90) are the largest, and grounded
     * (0.20) is the smallest.
     */
    public static final float SLEDGE_BONUS_AIRBORNE = 0.90F;
    public static final float SLEDGE_BONUS_GROUNDED = 0.20F;
    public static final float SLEDGE_BONUS_PINNED = 0.40F;
    public static final float SLEDGE_BONUS_PINNED_WALL = 0.90F;
    public static final float SLEDGE_BONUS_PINNED_HAULED = 0.40F;

    // BARGE

    public static final float BARGE_STAMINA = 8.0F;
    public static final int BARGE_CAST_TICKS = 4;
    public static final float BARGE_HOLD_DRAIN = 0.55F;
    public static final float BARGE_CLIMB_DRAIN = 0.5F;
 public static final double BARGE_CLIMB_MIN_LOOK = 0.26;
    /** Longest barge hold, in ticks. */
    public static final int BARGE_HOLD_MAX_TICKS = 120;
    public static final float BARGE_DAMAGE = 4.0F;
    public static final double BARGE_SPEED = 0.72;
    /**
     * BARGE_TICKS, BARGE_IFRAME_TICKS and BARGE_CHAIN_FROM_TICK all equal 6.
     */
    public static final int BARGE_TICKS = 6;
    public static final int BARGE_IFRAME_TICKS = 6;
    public static final double BARGE_HIT_RADIUS = 1.4;
    public static final double BARGE_WALL_DIST = 3.0;
    public static final double BARGE_SLIDE_SPEED = 0.75;
    public static final int BARGE_SLIDE_TICKS = 5;
    public static final double BARGE_CARRY_LEAD = 1.0;
    public static final double BARGE_SLAM_SPEED = 0.9;
    public static final int BARGE_SLAM_TICKS = 3;
    public static final float BARGE_BONUS_AIRBORNE = 0.4F;
    public static final float BARGE_BONUS_GROUNDED = 0.2F;
    public static final float BARGE_BONUS_PINNED = 0.4F;
    public static final double BARGE_AIR_LIFT = 0.04;
    public static final int BARGE_AIR_CAST_TICKS = 4;
    public static final double BARGE_AIR_BRACE_DRAG = 0.6;
    public static final double BARGE_AIR_BRACE_LIFT = 0.03;
    public static final int BARGE_FALL_GRACE_TICKS = 12;
    public static final double BARGE_STEP_BONUS = 0.5;
    public static final double BARGE_END_DAMPING = 0.3;
    public static final int BARGE_CHAIN_FROM_TICK = 6;
    public static final double BARGE_LAUNCH_RING_RADIUS = 0.9;
    public static final double BARGE_TRAIL_WIDTH = 0.13;
    public static final int BARGE_TRAIL_RING_EVERY = 2;
    public static final double BARGE_TRAIL_RING_RADIUS = 0.55;
    public static final int BARGE_WHOOSH_EVERY = 3;
    public static final float BARGE_SHAKE_OWNER_DEG = 0.4F;
    public static final int BARGE_SHAKE_OWNER_TICKS = 4;
    public static final float BARGE_SHAKE_CONTACT_DEG = 0.5F;
    public static final int BARGE_SHAKE_CONTACT_TICKS = 3;
    public static final double BARGE_FOV_SPEED_START = 0.5;
    /**
     * BARGE_FOV_SPEED_FULL equals BARGE_SPEED (0.72), and widening starts at 0.5.
     */
    public static final double BARGE_FOV_SPEED_FULL = 0.72;
    public static final float BARGE_FOV_WIDEN = 0.10F;

    public static final float REEL_STAMINA = 6.0F;
    public static final int REEL_CAST_TICKS = 5;
    public static final float REEL_DAMAGE = 3.0F;
    public static final double REEL_RANGE = 8.0;

    public static final double REEL_CONE_HALF_DEG = 45.0;
    /**
     * The second cone is less than half as wide as REEL_CONE_HALF_DEG.
     */
    public static final double REEL_SECOND_CONE_HALF_DEG = 20.0;
 public static final double REEL_SIGHT_FREE_DIST = 4.0;
    public static final double REEL_LEASH = 3.0;
 public static final int REEL_MAX_TARGETS = 2;
 public static final int REEL_HOOK_OUT_TICKS = 3;
    /**
     * BrawlerVisualState.tickRetract clears a phase-3 rope visual once at least this many ticks
     * have passed since retract.
     */
    public static final int REEL_ARM_RETRACT_TICKS = 3;
 public static final int REEL_STRAIN_EVERY = 4;

    public static final double REEL_DROP_DIST = 1.8;
    public static final double REEL_ARC_DEG = 28.0;
    public static final double REEL_PULL_SPEED = 1.0;

    /** Vertical lift added while pulling. */
    public static final double REEL_PULL_LIFT = 0.12;
 public static final double REEL_ARRIVE_DIST = 1.0;
    public static final int REEL_PULL_MAX_TICKS = 20;
    public static final float REEL_BONUS_AIRBORNE = 0.50F;
    public static final float REEL_BONUS_GROUNDED = 0.20F;
    public static final float REEL_BONUS_PINNED = 0.40F;
    /**
     * As with the hook, the pinned-wall reel bonus is 0.50. The reel's hauled bonus, however, is
     * 0.40 rather than 0.90.
     */
    public static final float REEL_BONUS_PINNED_WALL = 0.50F;
    public static final float REEL_BONUS_PINNED_HAULED = 0.40F;

    /**
     * COUNTER_STAMINA is twice the stamina of the sledge or the barge.
     */
    public static final float COUNTER_STAMINA = 16.0F;

    public static final int COUNTER_WINDOW_TICKS = 12;
    public static final int COUNTER_GRACE_TICKS = 2;
    /**
     * COUNTER_PIN_TICKS has the same value as MARK_PINNED_TICKS.
     */
    public static final int COUNTER_PIN_TICKS = 44;

    public static final double COUNTER_MELEE_REACH_MARGIN = 1.0;
    public static final float COUNTER_MELEE_MULT = 2.0F;
    /**
     * The caps fall from mob (30) to boss (20) to player (12). Ability damage has its own caps
     * below.
     */
    public static final float COUNTER_CAP_MOB = 30.0F;
    public static final float COUNTER_CAP_BOSS = 20.0F;
    public static final float COUNTER_CAP_PLAYER = 12.0F;
    /**
     * The ability cap for players (8) is lower than the general ability cap (20).
     */
    public static final float COUNTER_ABILITY_FRACTION = 0.5F;
    public static final float COUNTER_ABILITY_CAP = 20.0F;
    public static final float COUNTER_ABILITY_CAP_PLAYER = 8.0F;
    public static final double COUNTER_PROJ_SPEED_MULT = 1.5;
 public static final double COUNTER_PROJ_MIN_SPEED = 1.2;
 public static final double COUNTER_SHOT_DAMAGE_PER_SPEED = 2.0;
    public static final float COUNTER_SHOT_BLAST_DAMAGE = 6.0F;
    public static final int COUNTER_RETURN_MEMORY_TICKS = 200;
    public static final int COUNTER_STACKS = 2;
    /**
     * These mirror ABILITY_STACKS and ABILITY_STACKS_TRANSITION.
     */
    public static final int COUNTER_STACKS_TRANSITION = 3;
    public static final int COUNTER_HITSTOP = 2;

    public static final double COUNTER_RING_BASE = 1.0;
    public static final double COUNTER_RING_PER_DAMAGE = 0.15;
    /**
     * If the ring grows by 0.15 per damage from a base of 1.0, it reaches the 8.0 cap at about
     * 46.7 damage.
     */
    public static final double COUNTER_RING_MAX = 8.0;
    public static final int COUNTER_RING_TICKS_MIN = 6;
    public static final int COUNTER_RING_TICKS_MAX = 10;
    public static final double COUNTER_FLASH_RADIUS = 0.55;
 public static final int COUNTER_FLASH_TICKS = 3;
    /**
     * COUNTER_BIG_DAMAGE equals COUNTER_CAP_BOSS and COUNTER_ABILITY_CAP.
     */
    public static final float COUNTER_BIG_DAMAGE = 20.0F;
    public static final double COUNTER_DOME_FRACTION = 0.60;
    public static final int COUNTER_DOME_TICKS = 10;
    public static final int COUNTER_SECOND_RING_DELAY = 3;
 public static final double COUNTER_SHOT_RING = 0.5;
    public static final int COUNTER_RETURN_BOLT_TICKS = 7;
    public static final double COUNTER_RETURN_BOLT_RANGE = 48.0;
 public static final double COUNTER_RETURN_BOLT_RADIUS = 0.32;
 public static final int COUNTER_SPLIT_DELAY = 2;
    public static final double COUNTER_SPLIT_DOME_FRACTION = 0.45;

    public static final int COUNTER_BEATS_PER_TICK = 2;
    public static final int COUNTER_SUCCESS_CLIP_TICKS = 5;
    public static final double COUNTER_STRIP_PUSH_MIN = 0.15;
 public static final double COUNTER_KICK_RADIUS = 6.0;
 public static final float COUNTER_KICK_DEG_BASE = 0.6F;
    public static final float COUNTER_KICK_DEG_PER_DAMAGE = 0.06F;
 /**
  * If the kick grows by 0.06° per damage from a base of 0.6°, it reaches the 1.8° cap at exactly
  * 20 damage, the same as COUNTER_BIG_DAMAGE.
  */
 public static final float COUNTER_KICK_DEG_MAX = 1.8F;
    public static final int COUNTER_KICK_TICKS = 2;
    public static final int COUNTER_KICK_FADE = 4;

    /**
     * The unlock levels rise in order: 0, 2, 5, 7, 10.
     */
    public static final int UNLOCK_RISING_HOOK = 0;
    public static final int UNLOCK_SLEDGE_DROP = 2;
    public static final int UNLOCK_SHOULDER_BARGE = 5;
    public static final int UNLOCK_REEL_IN = 7;
    public static final int UNLOCK_FULL_COUNTER = 10;

    /** Launch speed that reaches the given height, in blocks. */
    public static double launchSpeedFor(double height) {
        // Computes sqrt(0.16 × height), so speed grows with the square root of height. 2.0 gives
        // about 0.566 and 0.5 gives about 0.283, and quadrupling the height only doubles the
        // speed. A height of 0 gives 0, and a negative height gives NaN from Math.sqrt.
        return Math.sqrt(0.16 * height);
    }
}
