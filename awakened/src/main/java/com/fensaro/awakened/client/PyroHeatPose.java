package com.fensaro.awakened.client;

import com.fensaro.awakened.core.AwId;
import com.zigythebird.playeranim.api.PlayerAnimationFactory;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Avatar;

/// Heat posture layer: as an avatar's visual heat rises past a gate the
/// arms lift and splay, the torso leans forward and a faint tremble sets
/// in, all scaled by an eased weight. [FirstPersonMode] stays NONE so the
/// first-person hands are untouched.
public final class PyroHeatPose implements IAnimation {

    public static final Identifier LAYER = AwId.of("pyro_heat_pose");
    private static final int PRIORITY = 900;

    public static final float EASE = 0.1F;
    private static final float OFF = 0.005F;

     public static final float ARM_LIFT = -12;
     public static final float ARM_SPLAY = 8;
     public static final float TORSO_LEAN = 3;
     public static final float TREMBLE = 1.2F;
     public static final float TREMBLE_RATE = 1.9F;

    private final Avatar avatar;
    private final float phase;
    private float weight;
    private int tick = Integer.MIN_VALUE; // forces an update on the first query

    private PyroHeatPose(Avatar avatar) {
        this.avatar = avatar;
        // The phase is derived from the entity id, so nearby avatars do not tremble in step.
        this.phase = (avatar.getId() % 16) * 0.4F;
    }

    public static void register() {
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(LAYER, PRIORITY, PyroHeatPose::new);
    }

    /// The eased posture weight, advanced once per avatar tick so several
    /// queries in one frame read the same value. Item use and invisibility
    /// set the target to zero, so the posture fades away rather than
    /// hard-cutting.
    private float weight() {
        if (avatar.tickCount != tick) {
            tick = avatar.tickCount;
            float target = 0f;
            if (!avatar.isUsingItem() && !avatar.isInvisible()) {
                target = postureWeight(PyroClientHeat.heat(avatar));
            }
            // Moves 10% of the remaining distance each tick. From 0 toward 1: 0.1, 0.19, 0.271,
            // and so on.
            weight += (target - weight) * EASE;
            // Snaps to zero only while the target is zero, so isActive turns false instead of
            // approaching the target forever.
            if (target == 0f && weight < OFF) weight = 0f;
        }
        return weight;
    }

    /// Posture-weight ramp: zero at heat 0.55 and below, full from 0.7.
    public static float postureWeight(float heat) {
        // Example: heat 0.625 gives (0.625 - 0.55) / 0.15 = 0.5.
        return Mth.clamp((heat - 0.55F) / (0.7F - 0.55F), 0, 1);
    }

    @Override
    public boolean isActive() {
        // Also advances the weight, so whichever of isActive or get3DTransform runs first in a
        // tick does the update.
        return weight() > OFF;
    }

    @Override
    public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
        float w = weight();
        // Below the threshold the bone is returned unmodified.
        if (w <= OFF) return bone;
        // Tremble scaled by the weight, mirrored on the left arm
        float shake = TREMBLE * Mth.sin(avatar.tickCount * TREMBLE_RATE + phase) * w;

        // Values are in degrees, converted by rad. The left arm's Z terms are negated, so the
        // splay and the tremble mirror the right arm.
        switch (bone.getName()) {
            case "right_arm" -> bone.addRot(rad(ARM_LIFT * w), 0, rad(ARM_SPLAY * w + shake));
            case "left_arm" -> bone.addRot(rad(ARM_LIFT * w), 0, rad(-ARM_SPLAY * w - shake));
            case "torso" -> bone.addRot(rad(TORSO_LEAN * w), 0, 0);
            default -> {
            }
        }
        return bone;
    }

    // NONE leaves the first-person hands untouched
    @Override
    public FirstPersonMode getFirstPersonMode() {
        return FirstPersonMode.NONE;
    }

    private static float rad(float deg) {
        return (float) Math.toRadians(deg);
    }
}
