package com.fensaro.awakened.content.velocity;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.Stride;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.progression.MasteryScaling;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * The Velocity power's core state: Momentum, 0–100.
 *
 * <p>It climbs only while the player actually traverses ground with OVERDRIVE on,
 * and bleeds off once they walk or stand still past a grace window. The earned
 * gear follows the meter with a hysteresis band and is capped by the gears the
 * player's mastery level has unlocked.
 *
 * <ul>
 *   <li><b>Gaining</b> ticks add Momentum in proportion to the distance covered.</li>
 *   <li><b>Run strides</b> without gaining hold the meter and reset the walk streak.</li>
 *   <li><b>Walking</b> never builds; it bleeds at half the rate of standing still.</li>
 *   <li>Ticks whose movement exceeds the stride cap are treated as uncertain and
 *       leave the meter untouched.</li>
 * </ul>
 */
public final class Momentum {

    private static final String KEY = "velocity_momentum";

    /** The gear the player WANTS — a ceiling, clamped to what's unlocked. */
    private static final String GEAR_KEY = "velocity_gear";

    /** Consecutive ticks spent standing still (capped at 80). */
    private static final String STILL_KEY = "velocity_still";

    /** Consecutive ticks spent idling (walking or standing) — drives the bleed. */
    private static final String IDLE_KEY = "velocity_idle";

    /** Ticks since the last sprinting tick. A short lull must not break a run;
     *  the run ends once the gap reaches {@link #SPRINT_GAP_TICKS}. */
    private static final String SPRINT_GAP_KEY = "velocity_sprint_gap";

    /** Last tick's XZ position, for displacement-derived speed while carried
     *  (vehicles, elytra, creative flight). */
    private static final String CARRIED_X_KEY = "velocity_carried_x";
    private static final String CARRIED_Z_KEY = "velocity_carried_z";

    /** The gear actually earned by the meter, before the mastery cap. See
     *  {@link #earnedGear}. */
    private static final String EARNED_KEY = "velocity_earned";

    public static final float MAX = 100f;

    /** Momentum values at which each gear is earned. */
    public static final float[] GEAR_THRESHOLDS = {20f, 40f, 60f, 80f, 95f};

    /** The mastery level at which each gear unlocks. */
    public static final int[] GEAR_UNLOCK_LEVEL = {1, 2, 4, 6, 8};

    /** How far Momentum must drain BELOW a gear's threshold before that gear is
     *  surrendered, so sitting right on a threshold can't flap the gear. */
    private static final float GEAR_HYSTERESIS = 3f;

    /** Momentum's bonus at the top earned gear (60%). */
    private static final double MAX_BONUS = 0.60;

    /** Momentum earned per block of travel while gaining. */
    private static final float GAIN = 0.60f;

    /** Full-rate Momentum bled per idle tick. */
    private static final float IDLE_DECAY = 0.22f;

    /** An idle streak of this many ticks bleeds nothing at all; after it the decay
     *  ramps up linearly across {@link #BLEED_RAMP_TICKS} to the full IDLE_DECAY. */
    private static final int BLEED_GRACE_TICKS = 50;

    /** Ticks over which the bleed ramps from zero up to full IDLE_DECAY. */
    private static final int BLEED_RAMP_TICKS = 30;

    /** Walking bleeds at this fraction of the standing-still rate. */
    private static final float WALK_BLEED_FACTOR = 0.5f;

    /** Tolerated gap (ticks) between sprinting ticks before a run ends. */
    private static final int SPRINT_GAP_TICKS = 4;

    /** Horizontal speed (blocks/tick) counted as "moving". */
    private static final float MOVING_EPS = 0.01f;

    /** Momentum changes smaller than this don't report a change to sync. */
    private static final float SYNC_EPS = 0.05f;

    /**
     * Players currently holding the bleed, keyed by player, with the ids of the
     * abilities holding it. Runtime only. Membership is per-ability so two holds
     * taken by different abilities can never clear one another.
     */
    private static final Map<UUID, Set<String>> BLEED_HOLDS = new ConcurrentHashMap<>();

    private Momentum() {
    }

    /** Mark {@code abilityId} as holding or releasing the bleed for {@code player}. */
    public static void holdBleed(ServerPlayer player, String abilityId, boolean hold) {
        if (player == null || abilityId == null) return;
        if (hold) {
            // The holds are a set, so taking the same ability's hold twice is undone by one
            // release.
            BLEED_HOLDS.computeIfAbsent(player.getUUID(), k -> ConcurrentHashMap.newKeySet()).add(abilityId);
            return;
        }
        Set<String> mine = BLEED_HOLDS.get(player.getUUID());
        // Drops the player's entry with the last hold. Releasing an id that isn't held does
        // nothing.
        if (mine != null && mine.remove(abilityId) && mine.isEmpty()) BLEED_HOLDS.remove(player.getUUID());
    }

    public static boolean bleedHeld(ServerPlayer player) {
        Set<String> mine = player == null ? null : BLEED_HOLDS.get(player.getUUID());
        return mine != null && !mine.isEmpty();
    }

    public static float value(PowerData data) {
        // Clamps on read as well as on write, so any stored value reads within 0–100.
        return Math.max(0f, Math.min(MAX, data.var(KEY, 0f)));
    }

    public static float fraction(PowerData data) {
        return value(data) / MAX;
    }

    /** The highest gear the player's mastery has unlocked. */
    public static int unlockedGear(PowerData data) {
        int level = data.masteryLevel();
        // Walks GEAR_UNLOCK_LEVEL in step with GEAR_THRESHOLDS, so both arrays must keep the same
        // length. Level 3 gives 2, because levels 1 and 2 are met but 4 is not.
        int n = 0;
        while (n < GEAR_THRESHOLDS.length && level >= GEAR_UNLOCK_LEVEL[n]) n++;
        return n;
    }

    /** Mastery level needed to have {@code gear} unlocked. */
    public static int unlockLevel(int gear) {
        // Gear 3 needs level 4. Gears above 5 read as gear 5's level 8, and gear 0 or below needs
        // 0.
        return gear <= 0 ? 0 : GEAR_UNLOCK_LEVEL[Math.min(GEAR_THRESHOLDS.length, gear) - 1];
    }

    /** The gear actually earned, capped by what mastery has unlocked. */
    public static int earnedGear(PowerData data) {
        // Capping on read lets a mastery drop lower the live gear at once without rewriting the
        // stored value.
        return Math.min(unlockedGear(data), storedEarnedGear(data));
    }

    /** Raw stored earned-gear index, clamped to the valid gear range. */
    private static int storedEarnedGear(PowerData data) {
        // Rounding and clamping to 0–5 keep a stray stored float from indexing past the gear
        // tables.
        return Math.max(0, Math.min(GEAR_THRESHOLDS.length, Math.round(data.var(EARNED_KEY, 0f))));
    }

    /** Raise or drop the earned gear per the hysteresis band: rise the instant
     *  Momentum reaches the next threshold, stay until it drains
     *  {@link #GEAR_HYSTERESIS} below the current gear's. Also drops any gear the
     *  player's mastery level no longer unlocks. Returns whether the stored value
     *  was written. */
    private static boolean reconcileEarned(PowerData data) {
        int current = earnedGear(data);
        int cap = unlockedGear(data);
        float v = value(data);
        // Climb first, then fall. A gear just climbed has its threshold at or below v, so the
        // falling loop never undoes it in the same pass. Gear 2 (threshold 40) holds down to 37
        // and drops to gear 1 at 36.9. The next > cap test also sheds gears that mastery no longer
        // unlocks.
        int next = current;
        while (next < cap && v >= GEAR_THRESHOLDS[next]) next++;
        while (next > 0 && (next > cap || v < GEAR_THRESHOLDS[next - 1] - GEAR_HYSTERESIS)) next--;
        // Skips the write only when the capped gear and the raw stored value both match. A stored
        // gear above the cap is therefore still rewritten down to it.
        if (next == current && next == storedEarnedGear(data)) return false;
        data.setVar(EARNED_KEY, next);
        return true;
    }

    /** Shave the stored chosen and earned gears down to what the current mastery
     *  level still unlocks. Idempotent; returns whether anything moved. */
    static boolean reconcileLock(PowerData data) {
        int cap = unlockedGear(data);
        boolean moved = false;
        // Unlike earnedGear and chosenGear, which only cap on read, this rewrites the stored
        // values.
        if (storedEarnedGear(data) > cap) {
            data.setVar(EARNED_KEY, cap);
            moved = true;
        }
        if (storedChosenGear(data) > cap) {
            data.setVar(GEAR_KEY, cap);
            moved = true;
        }
        return moved;
    }

    /** The Momentum fraction at which {@code gear} is earned. */
    public static float thresholdFraction(int gear) {
        int g = Math.max(0, Math.min(GEAR_THRESHOLDS.length, gear));
        // Gear 3 gives 60/100 = 0.6, and gear 0 gives 0.
        return g == 0 ? 0f : GEAR_THRESHOLDS[g - 1] / MAX;
    }

    /** The gear the player wants live — a ceiling, clamped to what's unlocked. */
    public static int chosenGear(PowerData data) {
        return Math.min(unlockedGear(data), storedChosenGear(data));
    }

    private static int storedChosenGear(PowerData data) {
        return Math.max(0, Math.min(GEAR_THRESHOLDS.length, Math.round(data.var(GEAR_KEY, 0f))));
    }

    /** The earned gear as a fraction of the top gear, 0–1. */
    public static float bonusFraction(PowerData data) {
        // Linear in gear: gear 3 of 5 gives 0.6, which becomes +36% (0.6 × 0.60) in amplify.
        return earnedGear(data) / (float) GEAR_THRESHOLDS.length;
    }

    public static void set(PowerData data, float value) {
        data.setVar(KEY, Math.max(0f, Math.min(MAX, value)));
        // Reconciling right after the write keeps the earned gear in step with the new value.
        reconcileEarned(data);
    }

    /** Zero the meter and its earned gear, streaks and sprint gap. */
    public static void reset(PowerData data) {
        data.setVar(KEY, 0f);
        data.setVar(EARNED_KEY, 0f);
        data.setVar(STILL_KEY, 0f);
        data.setVar(IDLE_KEY, 0f);
        // The gap starts at its ceiling, so no run counts after a reset until a real sprinting
        // tick zeroes it.
        data.setVar(SPRINT_GAP_KEY, (float) SPRINT_GAP_TICKS);
    }

    /** How long the player has stood still this stretch. */
    public static int stillTicks(PowerData data) {
        return Math.max(0, Math.round(data.var(STILL_KEY, 0f)));
    }

    /** Consecutive idle ticks this stretch. */
    public static int walkTicks(PowerData data) {
        return Math.max(0, Math.round(data.var(IDLE_KEY, 0f)));
    }

    /** Move the gear selector — clamped to what the player has unlocked. */
    static void setChosenGear(PowerData data, int gear) {
        data.setVar(GEAR_KEY, Math.max(0, Math.min(unlockedGear(data), gear)));
    }

    /** Scale {@code base} by the earned-gear bonus (up to +60% at the top gear). */
    public static double amplify(ServerPlayer player, double base) {
        // Uses the earned gear, not the chosen one. Base 10 at gear 5 gives 10 × 1.6 = 16.
        return base * (1.0 + bonusFraction(PowerService.data(player)) * MAX_BONUS);
    }

    /** Float flavour of {@link #amplify(ServerPlayer, double)}. */
    public static float amplify(ServerPlayer player, float base) {
        return (float) amplify(player, (double) base);
    }

    /** Mastery-scaled base, times the Momentum bonus as it stands right now. */
    public static float empowered(ServerPlayer player, float base) {
        // Mastery scaling is applied first, and the Momentum bonus multiplies on top of it.
        return amplify(player, MasteryScaling.scaled(base, player));
    }

    /** Double flavour of {@link #empowered(ServerPlayer, float)}. */
    public static double empowered(ServerPlayer player, double base) {
        return amplify(player, MasteryScaling.scaled(base, player));
    }

    /** Damage scaled through {@link MasteryScaling#scaledDamage} with the Momentum
     *  bonus passed in as an extra bonus. */
    public static float empoweredDamage(ServerPlayer player, float base, String abilityKey) {
        // The bonus is passed as a fraction, so gear 5 passes 0.60.
        float bonus = bonusFraction(PowerService.data(player)) * (float) MAX_BONUS;
        return MasteryScaling.scaledDamage(base, player, abilityKey, bonus);
    }

    /** Double flavour of {@link #empoweredDamage(ServerPlayer, float, String)}. */
    public static double empoweredDamage(ServerPlayer player, double base, String abilityKey) {
        double bonus = bonusFraction(PowerService.data(player)) * MAX_BONUS;
        return MasteryScaling.scaledDamage(base, player, abilityKey, bonus);
    }

    /** Horizontal distance the player covered this tick, read off the known
     *  movement — or {@code -1} when it exceeds the stride cap. */
    private static float rawTravel(ServerPlayer player) {
        float step = (float) player.getKnownMovement().horizontalDistance();
        // -1 marks an uncertain tick. tick freezes on it, and travelThisTick reads it as 0.
        return step > strideCap(player) ? -1f : step;
    }

    /** The highest per-tick delta a stride from this player is trusted to be. */
    static float strideCap(ServerPlayer player) {
        PowerData data = PowerService.data(player);
        return Stride.cap(OverdriveControl.expectedSprintStride(player, data));
    }

    /** The raw per-tick horizontal delta, without the stride cap. */
    static float rawStep(ServerPlayer player) {
        // Unlike rawTravel, this never returns -1 for over-cap movement.
        return (float) player.getKnownMovement().horizontalDistance();
    }

    /** Is {@code step} a run stride for this player's expected sprint stride? */
    private static boolean atRunStride(ServerPlayer player, PowerData data, float step) {
        return Stride.isRun(step, OverdriveControl.expectedSprintStride(player, data));
    }

    /** Is this player in a run — OVERDRIVE on, not carried, and either sprinting or
     *  within the tolerated sprint gap at run stride? Steps the sprint-gap clock. */
    public static boolean runTick(ServerPlayer player, PowerData data) {
        // Leaving OVERDRIVE or being carried pins the gap at its ceiling. The next plain tick then
        // can't count as mid-run.
        if (!OverdriveAbility.isOn(data) || carried(player)) {
            data.setVar(SPRINT_GAP_KEY, (float) SPRINT_GAP_TICKS);
            return false;
        }
        if (player.isSprinting()) {
            data.setVar(SPRINT_GAP_KEY, 0f);
            return true;
        }
        // The gap grows by one per non-sprinting tick and stops at SPRINT_GAP_TICKS. After a
        // sprint tick, gaps 1 to 3 still count as a run at run stride, and gap 4 ends it.
        int gap = Math.min(SPRINT_GAP_TICKS,
                Math.max(0, Math.round(data.var(SPRINT_GAP_KEY, SPRINT_GAP_TICKS))) + 1);
        data.setVar(SPRINT_GAP_KEY, gap);
        return gap < SPRINT_GAP_TICKS && atRunStride(player, data, travelThisTick(player));
    }

    /** Horizontal distance covered this tick; an over-cap tick reads 0. */
    public static float travelThisTick(ServerPlayer player) {
        return Math.max(0f, rawTravel(player));
    }

    /** Was the player covering meaningful ground this tick? */
    public static boolean moving(ServerPlayer player) {
        return travelThisTick(player) > MOVING_EPS;
    }

    /**
     * Advance Momentum one tick from this tick's travel — position displacement
     * while carried, the movement delta otherwise.
     *
     * @param gaining whether Momentum may build this tick.
     * @return {@code true} if the earned gear moved or Momentum changed by more
     *         than {@link #SYNC_EPS}.
     */
    public static boolean tick(ServerPlayer player, PowerData data, boolean gaining) {
        // carriedTravel also writes the new baseline, so it must run exactly once per carried
        // tick.
        float step = carried(player) ? carriedTravel(player, data) : rawTravel(player);

        // The displacement baseline only means something while continuously carried;
        // drop it otherwise so the next carried stretch re-baselines.
        if (!carried(player)) {
            data.removeVar(CARRIED_X_KEY);
            data.removeVar(CARRIED_Z_KEY);
        }

        // Returns before any streak or meter write, so an uncertain tick neither gains, bleeds nor
        // advances the still or idle counts. The carried baseline above has already been updated
        // or dropped.
        if (step < 0f) return false; // one uncertain tick — freeze everything

        // A bleed hold stops idle ticks from draining the meter.
        boolean held = bleedHeld(player);

        // before is the clamped value, so the sync comparison is between clamped values.
        float before = value(data);
        float next;
        if (step > MOVING_EPS) {
            data.setVar(STILL_KEY, 0f);
            if (gaining) {
                data.setVar(IDLE_KEY, 0f);
                // One block gives 0.6. A gear 0 sprint stride with no progression bonus (2.0 ×
                // 0.2806 ≈ 0.56) gives about 0.34 per tick.
                next = before + step * GAIN;
            } else if (atRunStride(player, data, step)) {
                // Run strides hold the meter and reset the idle streak, but earn nothing.
                data.setVar(IDLE_KEY, 0f);
                next = before;
            } else {
                // Walking bleeds at a reduced rate.
                int idle = bumpIdle(data);
                // A hold skips the loss but the idle streak still counts, so releasing it resumes
                // at the streak's current rate. At full rate walking bleeds 0.11 per tick.
                next = held ? before : before - idleBleed(idle) * WALK_BLEED_FACTOR;
            }
        } else {
            // Standing still bleeds at the full rate once the grace window has passed.
            int still = Math.min(80, Math.round(data.var(STILL_KEY, 0f)) + 1);
            data.setVar(STILL_KEY, still);
            int idle = bumpIdle(data);
            next = held ? before : before - idleBleed(idle);
        }
        next = Math.max(0f, Math.min(MAX, next));
        data.setVar(KEY, next);

        boolean gearMoved = reconcileEarned(data);
        // Changes of 0.05 or less report nothing. For example, the first ramp tick bleeds 0.22/30
        // ≈ 0.0073.
        return gearMoved || Math.abs(next - before) > SYNC_EPS;
    }

    /** Being driven rather than walking: a vehicle rider, an elytra glider, or a
     *  creative flier. */
    static boolean carried(ServerPlayer player) {
        return player.isPassenger()
                || player.isFallFlying()
                || player.getAbilities().flying;
    }

    /**
     * Horizontal distance since the last tick, measured off the position. Returns
     * {@code -1} (freeze) on the first tick of a carried stretch, when no baseline
     * exists yet.
     */
    private static float carriedTravel(ServerPlayer player, PowerData data) {
        float x = (float) player.getX();
        float z = (float) player.getZ();
        // Both coordinates must be present, and a half-written baseline counts as none.
        boolean measured = data.hasVar(CARRIED_X_KEY) && data.hasVar(CARRIED_Z_KEY);
        float lastX = data.var(CARRIED_X_KEY, 0f);
        float lastZ = data.var(CARRIED_Z_KEY, 0f);
        // The baseline is written before the check, so the first carried tick only sets it and the
        // second one measures.
        data.setVar(CARRIED_X_KEY, (float) x);
        data.setVar(CARRIED_Z_KEY, (float) z);
        if (!measured) return -1f;
        return (float) Math.hypot(x - lastX, z - lastZ);
    }

    /** Count one more tick of the idle streak (capped at 80); return the new count. */
    private static int bumpIdle(PowerData data) {
        // Capping at 80 loses nothing, because idleBleed is already at full rate from 80 (50 grace
        // plus 30 ramp).
        int idle = Math.min(80, Math.round(data.var(IDLE_KEY, 0f)) + 1);
        data.setVar(IDLE_KEY, idle);
        return idle;
    }

    /** This tick's full-rate bleed for an {@code idle}-tick streak: nothing for the
     *  first {@link #BLEED_GRACE_TICKS}, a linear ramp up to {@link #IDLE_DECAY}
     *  over {@link #BLEED_RAMP_TICKS}, then the flat decay. */
    private static float idleBleed(int idle) {
        // Idle 50 gives 0, idle 65 gives 0.22 × 15/30 = 0.11, and idle 80 or more gives the full
        // 0.22.
        int past = idle - BLEED_GRACE_TICKS;
        if (past <= 0) return 0f;
        return IDLE_DECAY * Math.min(1f, past / (float) BLEED_RAMP_TICKS);
    }
}
