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
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Forward-lean pose for the running avatar, evaluated per frame as bone overrides.
 *
 * {@code +pitch} on the body tips the torso forward; {@code head} counter-rotates by the same amount so
 * the player isn't left looking at the floor. The lean scales with gear (+4°/gear, capped) and is
 * smoothed across ticks so it climbs and eases instead of snapping. The arm swing follows the walk
 * animation's stride, with its phase rate and amplitude growing with gear. Purely visual.
 */
public final class VelocityRunPose {
    /** Degrees of forward tip per gear. */
    private static final float LEAN_PER_GEAR_DEG = 4F;
    /** Hard cap on the lean, degrees. */
    private static final float LEAN_MAX_DEG = 20F;
    /** Per-tick easing factor of pitch toward its target (0..1). */
    private static final float EASE = 0.2F;
    /** Fractional increase in stride-swing rate per gear. */
    private static final float ARM_SWING_GAIN_PER_GEAR = 0.25F;
    /** Extra degrees of arm amplitude at the top gear, scaled linearly with gear. */
    private static final float ARM_EXTRA_DEG_AT_MAX = 10F;
    /** Vanilla's limb-swing phase multiplier (used to reconstruct the stride phase delta). */
    private static final float VANILLA_SWING_RATE = 0.6662F;
    /** Base arm-swing amplitude in degrees (about 1 radian). */
    private static final float VANILLA_SWING_DEG = 57.2958F;
    /** Client ticks an entry may go unseen before it is dropped. */
    private static final int STALE_TICKS = 2;
    /** Velocity run clip; the pose is only applied while it is triggered. */
    private static final Identifier RUN_CLIP = AwId.of("velocity_run");

    private static final class Lean {
        float pitch;       // smoothed lean, degrees (+ = forward)
        float phase;       // accumulated limb-swing phase, radians
        float walkPos;     // last observed walkAnimation position
        /**
         * Starts at MIN_VALUE so that a fresh entry steps on its first read.
         */
        int tick = Integer.MIN_VALUE; // last distinct tick we stepped
        int seen;          // last clientTick this entry was read
    }

    /** Smoothed lean state per rendered player id. Cleared when the world goes away. */
    private static final Map<Integer, Lean> LEAN = new HashMap<>();
    /** Monotonic client-tick counter used to expire {@link Lean} entries (see {@link #STALE_TICKS}). */
    private static int clientTick;

    private VelocityRunPose() {}

    /** Advance the tick counter and drop entries that haven't been read recently. */
    static void tick(Minecraft mc) {
        // The counter advances even without a level, so seen-stamps stay comparable once a world
        // loads again.
        clientTick++;
        if (mc.level == null) {
            LEAN.clear();
            return;
        }
        // An avatar that goes unread for 3 ticks loses its entry, and its lean restarts from 0.
        LEAN.values().removeIf(s -> clientTick - s.seen > STALE_TICKS);
    }

    /**
     * The bone overrides: tip the torso forward, counter-rotate the head, and swing the arms. Not applied
     * in first person.
     */
    public static Optional<AdjustmentModifier.PartModifier> bone(final String bone, final Entity avatar, final boolean firstPerson,
                                                                 final float partialTick) {
        if (!(avatar instanceof LivingEntity living)) {
            return Optional.empty();
        }
        Lean s = state(living);
        // state() runs before the first-person check, so the lean keeps easing while in first
        // person and is current when the view switches.
        if (s == null || firstPerson) {
            return Optional.empty();
        }
        return switch (bone) {
            // The head gets the exact negative of the body pitch, so the view direction is
            // unchanged.
            case "body" -> Optional.of(new AdjustmentModifier.PartModifier(new Vec3f(rad(s.pitch), 0F, 0F), Vec3f.ZERO));
            case "head" -> Optional.of(new AdjustmentModifier.PartModifier(new Vec3f(-rad(s.pitch), 0F, 0F), Vec3f.ZERO));
            // The two arms take opposite signs of the same swing, so they move against each other.
            case "right_arm" -> Optional.of(new AdjustmentModifier.PartModifier(
                new Vec3f(-armSwing(living, s, partialTick), 0F, 0F), Vec3f.ZERO));
            case "left_arm" -> Optional.of(new AdjustmentModifier.PartModifier(
                new Vec3f(armSwing(living, s, partialTick), 0F, 0F), Vec3f.ZERO));
            default -> Optional.empty();
        };
    }

    /**
     * Smoothed lean + arm-swing phase for {@code avatar}, stepped once per distinct entity tick so the
     * per-bone calls within one frame share it. {@code null} when there's nothing to pose.
     */
    private static Lean state(final LivingEntity avatar) {
        VelocityVisual v = VelocityVisualState.of(avatar);
        int id = avatar.getId();
        // Both the synced running flag and the triggered run clip are required.
        boolean on = v.running() && AwakenedAnimations.isTriggered(id, RUN_CLIP);
        Lean s = LEAN.get(id);
        if (s == null) {
            // No entry is ever made for an avatar that is not running. An entry exists only while
            // running or while easing back to upright.
            if (!on) {
                return null;
            }
            s = new Lean();
            // Seeded with the current walk position, so the first phase step is 0 rather than the
            // whole stride history.
            s.walkPos = avatar.walkAnimation.position();
            LEAN.put(id, s);
        }
        s.seen = clientTick;
        // Step once per distinct entity tick, so the ease and phase accrual are frame-rate independent.
        if (avatar.tickCount != s.tick) {
            s.tick = avatar.tickCount;
            // Gear is clamped to 0..5, so the lean tops out at 4 × 5 = 20°, for example 12° at
            // gear 3.
            int gear = Mth.clamp(v.gear(), 0, 5);
            float target = Math.min(LEAN_MAX_DEG, LEAN_PER_GEAR_DEG * gear);
            // Tip forward while running, ease back to upright otherwise.
            target = on ? target : 0F;
            // Moves 20% of the gap each tick: from 0 toward 12°, the pitch goes 2.4, then 4.32,
            // and so on.
            s.pitch += (target - s.pitch) * EASE;
            // Accrue our own swing phase from the stride delta, scaled by gear.
            float pos = avatar.walkAnimation.position();
            s.phase += (pos - s.walkPos) * VANILLA_SWING_RATE * swingGain(gear);
            s.walkPos = pos;
            // Idle and settled: drop the entry.
            if (!on && Math.abs(s.pitch) < 0.05F) {
                LEAN.remove(id);
                return null;
            }
        }
        return s;
    }

    /** Stride-phase rate multiplier for the given gear. */
    private static float swingGain(final int gear) {
        // Gear 0 gives 1×, and gear 5 gives 2.25×.
        return 1F + ARM_SWING_GAIN_PER_GEAR * gear;
    }

    /** Arm swing angle in radians: the cosine of the accrued phase plus this frame's sub-tick stride
     *  delta, scaled by walk speed and a gear-boosted amplitude. */
    private static float armSwing(final LivingEntity avatar, final Lean s, final float partialTick) {
        int gear = Mth.clamp(VelocityVisualState.of(avatar).gear(), 0, 5);
        // The sub-tick stride delta past the last stepped position is computed per frame and never
        // stored.
        float sub = (avatar.walkAnimation.position(partialTick) - s.walkPos) * VANILLA_SWING_RATE * swingGain(gear);
        // Walk speed is capped at 1, so a fast stride cannot push the swing past its amplitude.
        float amount = Math.min(1F, avatar.walkAnimation.speed(partialTick));
        // Amplitude runs from 57.3° at gear 0 to 67.3° at gear 5.
        float amplitude = VANILLA_SWING_DEG + ARM_EXTRA_DEG_AT_MAX * gear / 5F;
        return Mth.cos(s.phase + sub) * amount * rad(amplitude);
    }

    private static float rad(final float deg) {
        return (float) Math.toRadians(deg);
    }
}
