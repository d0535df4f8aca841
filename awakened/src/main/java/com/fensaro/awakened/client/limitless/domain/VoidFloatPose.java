/*
 * Supplies per-bone rotation offsets for living entities playing the float clip, driven by a
 * per-entity eased drift filter. VoidClient calls tick once per client tick to advance the clock
 * and sweep the cache. bone is called for each bone during rendering, and it samples drift, which
 * advances at most once per entity tick. An entity's entry is swept once it has gone unsampled for
 * more than STALE_TICKS client ticks.
 */
package com.fensaro.awakened.client.limitless.domain;

import com.fensaro.awakened.client.AwakenedAnimations;
import com.fensaro.awakened.core.AwId;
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
 * The float pose, as a bone modifier over the float animation: the body leans and
 * banks with its drift, measured from the position change since the last tick
 * relative to the body's facing and eased over ticks, the arms trail and sway, and
 * the walk's own arm swing is cancelled out. Third person only.
 */
final class VoidFloatPose {

    private static final Identifier FLOAT = AwId.of("limitless_void_float");

    /** The base walk's stride rate, used to cancel the walk's arm swing. */
    private static final float WALK_RATE = 0.6662F;
    /** Blocks per tick of horizontal speed that reads as a full drift. */
    private static final float FULL_SPEED = 0.35F;
    /** Per-tick easing toward the drift target: the limbs lag the body, then catch up. */
    private static final float EASE = 0.15F;
    /** Degrees at full drift. */
    private static final float LEAN = 12F;
    private static final float BANK = 6F;
    private static final float ARM_TRAIL = 14F;
    private static final float LEG_TRAIL = 10F;
    private static final float LEG_SWAY = 6F;
    private static final float ARM_OUT = 7F;
    private static final float ARM_SWAY = 5F;
    /** Radians per tick of each sway's oscillation. */
    private static final float SWAY_RATE = 0.045F;
    /** Client ticks an unseen entity may keep its filter entry before it is swept. */
    private static final int STALE_TICKS = 2;

    /** Per-entity filter: the eased drift and the tick it was last sampled on. */
    private static final class Drift {
        float forward, side;
        /**
         * tick starts at Integer.MIN_VALUE, so the first sample always advances the filter. seen
         * holds the client tick of the last sample.
         */
        int tick = Integer.MIN_VALUE, seen;
    }

    private static final Map<Integer, Drift> DRIFT = new HashMap<>();
    private static int clientTick;

    private VoidFloatPose() {}

    /** One tick of the filter's life: clock it, and sweep the entries that went stale. */
    static void tick(Minecraft mc) {
        clientTick++;
        if (mc.level == null) { DRIFT.clear(); return; }
        // For example, an entry last seen at tick 100 survives ticks 101 and 102 and is removed at
        // tick 103.
        DRIFT.values().removeIf(d -> clientTick - d.seen > STALE_TICKS);
    }

    static Optional<AdjustmentModifier.PartModifier> bone(String bone, Entity avatar, boolean firstPerson, float partialTick) {
        // An empty result leaves the bone untouched.
        if (firstPerson || !(avatar instanceof LivingEntity living)
            || !AwakenedAnimations.isTriggered(avatar.getId(), FLOAT)) return Optional.empty();
        Drift d = drift(living);
        // The sway clock runs on tick count plus partial tick, so it moves smoothly between ticks.
        float t = living.tickCount + partialTick;
        return switch (bone) {
            // At full forward drift the body pitches 12 degrees and the head pitches -12 degrees.
            // Side drift rolls the body up to 6 degrees.
            case "body" -> rot(deg(LEAN * d.forward), 0F, -deg(BANK * d.side));
            case "head" -> rot(-deg(LEAN * d.forward), 0F, 0F);
            // Only forward drift makes the arms trail, because the max drops backward drift. The
            // two arms sway with different phase offsets, and their outward roll is mirrored.
            case "right_arm" -> rot(unwalk(living, partialTick, true)
                    + deg(ARM_TRAIL * Math.max(0F, d.forward) + ARM_SWAY * Mth.sin(t * SWAY_RATE)),
                0F, deg(ARM_OUT + 3F * Mth.sin(t * SWAY_RATE * 0.8F + 1F)));
            case "left_arm" -> rot(unwalk(living, partialTick, false)
                    + deg(ARM_TRAIL * Math.max(0F, d.forward) + ARM_SWAY * Mth.sin(t * SWAY_RATE + 2.2F)),
                0F, -deg(ARM_OUT + 3F * Mth.sin(t * SWAY_RATE * 0.8F + 3.1F)));
            case "right_leg", "left_leg" -> rot(deg(LEG_TRAIL * d.forward), 0F, -deg(LEG_SWAY * d.side));
            default -> Optional.empty();
        };
    }

    /** The base walk's swing for this arm, mirrored between the two sides. */
    private static float unwalk(LivingEntity living, float partialTick, boolean right) {
        // This is added to the arm's pitch to offset the walk's swing for that arm, with the
        // swing's speed factor capped at 1.
        float swing = Mth.cos(living.walkAnimation.position(partialTick) * WALK_RATE)
            * Math.min(1F, living.walkAnimation.speed(partialTick));
        return right ? swing : -swing;
    }

    /** The entity's eased drift, advanced once per entity tick. */
    private static Drift drift(LivingEntity living) {
        Drift d = DRIFT.computeIfAbsent(living.getId(), k -> new Drift());
        d.seen = clientTick;
        // The filter steps on entity ticks, so many frames and bones in one tick all read the same
        // value.
        if (living.tickCount != d.tick) {
            d.tick = living.tickCount;
            float yaw = living.yBodyRot * Mth.DEG_TO_RAD;
            double dx = living.getX() - living.xo;
            double dz = living.getZ() - living.zo;
            // The position change since the last tick is projected onto the body's facing. At yaw
            // 0, facing +z, a move with dz of 0.35 gives fwd 0.35 and side 0.
            float fwd = (float) (dx * -Mth.sin(yaw) + dz * Mth.cos(yaw));
            float side = (float) (dx * -Mth.cos(yaw) + dz * -Mth.sin(yaw));
            // Clamping limits the target to ±1 regardless of speed. From rest toward a target of
            // 1, forward reads 0.15 after one tick and 0.2775 after two.
            d.forward += (Mth.clamp(fwd / FULL_SPEED, -1F, 1F) - d.forward) * EASE;
            d.side += (Mth.clamp(side / FULL_SPEED, -1F, 1F) - d.side) * EASE;
        }
        return d;
    }

    private static Optional<AdjustmentModifier.PartModifier> rot(float x, float y, float z) {
        return Optional.of(new AdjustmentModifier.PartModifier(new Vec3f(x, y, z), Vec3f.ZERO));
    }

    private static float deg(float degrees) {
        return degrees * Mth.DEG_TO_RAD;
    }
}
