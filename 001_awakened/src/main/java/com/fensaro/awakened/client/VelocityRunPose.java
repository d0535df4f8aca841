/*
 * Computes per-bone rotations for a forward-leaning run pose with gear-scaled arm swings, keyed by
 * entity id. bone() is what a renderer calls for each bone and frame; it asks state() for the
 * entity's Lean. state() creates the Lean when the run is on, eases pitch and advances the arm
 * phase once per entity tick, and removes the Lean once the lean has settled back to zero. tick()
 * must run every client tick: it advances the shared clientTick that state() stamps into seen. It
 * also evicts leans not rendered for more than STALE_TICKS ticks, or all of them when there is no
 * level.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.content.velocity.VelocityVisualState;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.data.VelocityVisual;
import com.zigythebird.playeranimcore.animation.layered.modifier.AdjustmentModifier;
import com.zigythebird.playeranimcore.math.Vec3f;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * The head-down running pose: body pitched forward and the arms pumping with
 * the stride, both scaled by the velocity gear. Only applied while the
 * {@code velocity_run} clip is triggered for the entity.
 */
public final class VelocityRunPose {

    /** Pitch added per gear level. */
    private static final float LEAN_PER_GEAR_DEG = 4f;
    /**
     * Cap on the target lean; with the gear clamped to 0..5 the uncapped target tops out at 4 * 5
     * = 20, so the cap equals the gear-5 lean.
     */
    private static final float LEAN_MAX_DEG = 20f;
    /** Per-tick ease toward the target lean, so it settles rather than jumps. */
    private static final float EASE = 0.2f;
    /** Additional arm-swing phase gain per gear level. */
    private static final float ARM_SWING_GAIN_PER_GEAR = 0.25f;

    /** Grounded walk animation's radians-per-distance rate. */
    private static final float VANILLA_SWING_RATE = 0.6662f;
    /** Base arm swing amplitude, degrees. */
    private static final float VANILLA_SWING_DEG = 57.2958f;
    /** Extra arm swing amplitude at the top gear, degrees. */
    private static final float ARM_EXTRA_DEG_AT_MAX = 10f;

    /** Client ticks without a render before a lean is dropped. */
    private static final int STALE_TICKS = 2;

    /**
     * Trigger state for this clip, together with the running flag, switches the pose on for an
     * entity.
     */
    private static final ResourceLocation RUN_CLIP = AwId.of("velocity_run");

    /**
     * Per-entity pose state; pitch and phase carry over between ticks, so dropping the entry
     * resets the body to upright and the arm cycle to zero.
     */
    private static final class Lean {
        /** Eased torso pitch, degrees. */
        float pitch;
        /** Gear-scaled arm-cycle phase, advanced from the walk distance. */
        float phase;
        /**
         * Walk position at the last phase update; the difference from the current position
         * advances phase, so it is seeded on creation to avoid a jump on the first tick.
         */
        float walkPos;
        /**
         * Entity tickCount of the last update; starts at MIN_VALUE so the first state() call
         * performs an update.
         */
        int tick = Integer.MIN_VALUE;
        int seen; // clientTick of last rendered frame
    }

    /**
     * Shared by all entities and cleared wholesale in tick() when there is no level.
     */
    private static final Map<Integer, Lean> LEAN = new HashMap<>();
    private static int clientTick;

    private VelocityRunPose() {}

    /** Advance the client clock and drop stale lean state. */
    static void tick(Minecraft mc) {
        // Advanced before the stale check: an entry stamped at 10 survives ticks 11 and 12 and is
        // removed at 13, the third tick without a render.
        clientTick++;
        if (mc.level == null) {
            LEAN.clear();
            return;
        }
        LEAN.values().removeIf(l -> clientTick - l.seen > STALE_TICKS);
    }

    /**
     * The run pose adjustment for one bone: a torso lean, a counter-pitched head
     * and opposite arm swings. Empty in first person or when no run pose is active.
     */
    public static Optional<AdjustmentModifier.PartModifier> bone(
            String bone, Entity avatar, boolean firstPerson, float partialTick) {
        // Only living entities carry the walkAnimation that the arm swing reads.
        if (!(avatar instanceof LivingEntity le)) return Optional.empty();
        Lean s = state(le);
        // state() runs before the first-person check, so the lean keeps easing and stays marked as
        // seen even while nothing is drawn.
        if (s == null || firstPerson) return Optional.empty();
        return switch (bone) {
            // Leaning over is the body rotating forward.
            case "body" -> Optional.of(new AdjustmentModifier.PartModifier(new Vec3f(rad(s.pitch), 0f, 0f), Vec3f.ZERO));
            // Counter-pitch keeps the head level instead of staring at the floor.
            case "head" -> Optional.of(new AdjustmentModifier.PartModifier(new Vec3f(-rad(s.pitch), 0f, 0f), Vec3f.ZERO));
            // Arms pump with the stride, opposite each other.
            case "right_arm" -> Optional.of(new AdjustmentModifier.PartModifier(
                    new Vec3f(-armSwing(le, s, partialTick), 0f, 0f), Vec3f.ZERO));
            case "left_arm" -> Optional.of(new AdjustmentModifier.PartModifier(
                    new Vec3f(armSwing(le, s, partialTick), 0f, 0f), Vec3f.ZERO));
            // Bones other than these four are left untouched.
            default -> Optional.empty();
        };
    }

    /** One place that owns the lean's bookkeeping; null = draw upright. */
    private static Lean state(LivingEntity le) {
        VelocityVisual v = VelocityVisualState.of(le);
        int id = le.getId();
        // The pose is on only while the visual state reports running and the run clip is triggered
        // for this entity id.
        boolean on = v.running() && AwakenedAnimations.isTriggered(id, RUN_CLIP);
        Lean s = LEAN.get(id);
        // No entry and not running means upright, without allocating state.
        if (s == null) {
            if (!on) return null;
            s = new Lean();
            s.walkPos = le.walkAnimation.position();
            LEAN.put(id, s);
        }
        // Marks the entry as rendered so tick() keeps it; stamped even on frames where the update
        // below is skipped.
        s.seen = clientTick;

        // Advance the eased state at most once per simulation tick.
        if (le.tickCount != s.tick) {
            s.tick = le.tickCount;
            // Gear outside 0..5 is clamped, so gear 3 targets 12 degrees and gear 6 behaves as 5.
            int gear = Mth.clamp(v.gear(), 0, 5);
            float target = on ? Math.min(LEAN_MAX_DEG, LEAN_PER_GEAR_DEG * gear) : 0f;
            // Closes 20% of the remaining gap each tick: easing from 0 toward 12 gives 2.4, 4.32,
            // 5.86 and so on.
            s.pitch += (target - s.pitch) * EASE;
            // Drive the arm-cycle phase from the walk distance with a gear gain,
            // so the arms swing faster at higher gear.
            float pos = le.walkAnimation.position();
            // At gear 2 the gain is 1.5, so one unit of walk distance advances the phase by about
            // 1.0 radian.
            s.phase += (pos - s.walkPos) * VANILLA_SWING_RATE * swingGain(gear);
            s.walkPos = pos;
            // Once the run is off, pitch decays by a factor of 0.8 per tick; from 20 it falls
            // below 0.05 after 27 ticks and the entry is removed.
            if (!on && Math.abs(s.pitch) < 0.05f) {
                LEAN.remove(id); // settled — stop ticking it
                return null;
            }
        }
        return s;
    }

    /**
     * Gear 0 keeps the plain walk rate of 1.0; gear 5 gives 2.25.
     */
    private static float swingGain(int gear) {
        return 1f + ARM_SWING_GAIN_PER_GEAR * gear;
    }

    /** Current pitched arm angle, radians, interpolated within the tick. */
    private static float armSwing(LivingEntity le, Lean s, float partialTick) {
        int gear = Mth.clamp(VelocityVisualState.of(le).gear(), 0, 5);
        // Phase gained since walkPos within the current tick, so the swing moves smoothly between
        // the once-per-tick phase updates.
        float sub = (le.walkAnimation.position(partialTick) - s.walkPos)
                * VANILLA_SWING_RATE * swingGain(gear);
        // Swing strength follows walk speed, capped at 1; a standing entity gets a zero angle.
        float amount = Math.min(1f, le.walkAnimation.speed(partialTick));
        // Grows linearly with gear, adding the full 10 degrees at gear 5 and 2 degrees at gear 1.
        float amplitude = VANILLA_SWING_DEG + ARM_EXTRA_DEG_AT_MAX * gear / 5f;
        return Mth.cos(s.phase + sub) * amount * rad(amplitude);
    }

    private static float rad(float deg) {
        return (float) Math.toRadians(deg);
    }
}
