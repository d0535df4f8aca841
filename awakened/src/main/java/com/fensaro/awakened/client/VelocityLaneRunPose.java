package com.fensaro.awakened.client;

import com.zigythebird.playeranimcore.animation.layered.modifier.AdjustmentModifier;
import com.zigythebird.playeranimcore.math.Vec3f;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/**
 * Arm pose for the local player during a lane transit: both arms raised forward, tucked slightly
 * inward, and swinging against each other on the {@link VelocityLaneTransitClient#cadence} phase.
 * Everything scales with the transit's start {@link VelocityLaneTransitClient#ramp}, so the pose eases
 * in rather than snapping on.
 */
public final class VelocityLaneRunPose {
    /** Forward shoulder lift, degrees. */
    private static final float ARM_RAISE_DEG = 55F;
    /** Run swing amplitude riding the cadence phase, degrees. */
    private static final float ARM_SWING_DEG = 40F;
    /** Inward arm tuck at full ramp, degrees. */
    private static final float ARM_TUCK_DEG = 6F;

    private VelocityLaneRunPose() {}

    /**
     * The arm bone overrides, same contract as {@link VelocityRunPose#bone}. Only the local player
     * during an active transit gets a pose.
     */
    public static Optional<AdjustmentModifier.PartModifier> bone(String bone, Entity avatar, boolean firstPerson,
                                                                 float partialTick) {
        // Transit state is a single client-wide run, so only the local player's avatar is posed.
        // Remote players never are.
        if (!VelocityLaneTransitClient.active() || avatar != Minecraft.getInstance().player) {
            return Optional.empty();
        }
        float ramp = VelocityLaneTransitClient.ramp(partialTick);
        // The swing is added to the right arm's raise and subtracted from the left's, so the arms
        // move in opposite directions. At full ramp with sin = 1, the right arm is at 95° and the
        // left at 15°.
        float swing = ARM_SWING_DEG * Mth.sin(VelocityLaneTransitClient.cadence(partialTick)) * ramp;
        float raise = ARM_RAISE_DEG * ramp;
        return switch (bone) {
            // The tuck signs differ per arm so that both arms move inward.
            case "right_arm" -> Optional.of(new AdjustmentModifier.PartModifier(
                new Vec3f(rad(-(raise + swing)), 0F, rad(-ARM_TUCK_DEG * ramp)), Vec3f.ZERO));
            case "left_arm" -> Optional.of(new AdjustmentModifier.PartModifier(
                new Vec3f(rad(-(raise - swing)), 0F, rad(ARM_TUCK_DEG * ramp)), Vec3f.ZERO));
            default -> Optional.empty();
        };
    }

    private static float rad(float deg) {
        return (float) Math.toRadians(deg);
    }
}
