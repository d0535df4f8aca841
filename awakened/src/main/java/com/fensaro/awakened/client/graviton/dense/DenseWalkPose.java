package com.fensaro.awakened.client.graviton.dense;

import com.fensaro.awakened.client.AwakenedAnimations;
import com.fensaro.awakened.core.AwId;
import com.zigythebird.playeranimcore.animation.layered.modifier.AdjustmentModifier;
import com.zigythebird.playeranimcore.math.Vec3f;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Leg swing during the Dense animation: a pose modifier that reads the
 * entity's own walk animation and applies a shortened version of the
 * vanilla leg swing to both legs. It only applies to entities for which
 * the Dense clip is triggered.
 */
public final class DenseWalkPose {
    /** Vanilla walk phase rate, the stride clock. */
    private static final float VANILLA_RATE = 0.6662f;
    /** Vanilla leg swing amplitude. */
    private static final float VANILLA_SWING = 1.4f;
    /** Share of vanilla's swing applied. */
    private static final float STEP_SHARE = 0.7f;

    private static final Identifier CLIP = AwId.of("dense");

    private DenseWalkPose() {
    }

    /** Installs the gait modifier. */
    public static void register() {
        // Called for every bone of every animated entity.
        AwakenedAnimations.addPoseModifier(DenseWalkPose::bone);
    }

    /**
     * Leg rotation from the walk cycle: opposite swing on the two legs,
     * scaled by walk speed (capped at 1).
     */
    private static Optional<AdjustmentModifier.PartModifier> bone(String bone, Entity avatar,
            boolean firstPerson, float partialTick) {
        boolean right = bone.equals("right_leg");
        // Only the two legs are adjusted; other bones are left alone.
        if (!right && !bone.equals("left_leg")) return Optional.empty();
        if (!(avatar instanceof LivingEntity living)
                || !AwakenedAnimations.isTriggered(living.getId(), CLIP)) return Optional.empty();
        // Capped so fast movement never exceeds the shortened swing.
        float speed = Math.min(1f, living.walkAnimation.speed(partialTick));
        // When standing still, the legs are left to the clip.
        if (speed < 0.001f) return Optional.empty();
        // The peak swing is 1.4 * 0.7 = 0.98 at full speed.
        float swing = Mth.cos(living.walkAnimation.position(partialTick) * VANILLA_RATE)
                * VANILLA_SWING * STEP_SHARE * speed;
        return Optional.of(new AdjustmentModifier.PartModifier(
                new Vec3f(right ? swing : -swing, 0, 0), Vec3f.ZERO));
    }
}
