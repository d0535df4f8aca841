/*
 * Gives a player's hand position in world space, through one shoulder-hand calculation fed two
 * different frames. When the camera is this player in first person, it uses the view yaw and the
 * first-person arm pitch. Otherwise it uses the interpolated body yaw and a narrower hand frame.
 * In both cases liftDeg raises the arm.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.client.AwakenedAnimations;

/**
 * World positions of a player's hands. In first person the hand follows the camera's yaw and the
 * arm pitch from {@link AwakenedAnimations#firstPersonArmPitch}; otherwise it follows the body yaw.
 */
public final class HydroHands {
    private HydroHands() {}

    /** First-person hand frame in blocks: sideways offset, drop and reach. */
    private static final double FP_WIDTH = 0.37, FP_DROP = 0.37, FP_REACH = 0.7;

    public static boolean ownFirstPerson(net.minecraft.world.entity.Entity e) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        // True only when the camera is this entity and the view is first person. A null entity
        // gives false.
        return e != null && mc.getCameraEntity() == e && mc.options.getCameraType().isFirstPerson();
    }

    /** Whether the player's main arm is the left one. */
    static boolean mainArmLeft(net.minecraft.world.entity.player.Player p) {
        return p.getMainArm() == net.minecraft.world.entity.HumanoidArm.LEFT;
    }

    /** Hand position, using the first-person frame when viewing through this player's eyes. */
    static net.minecraft.world.phys.Vec3 hand(net.minecraft.world.entity.player.Player p,
                                              float partialTick, float liftDeg, boolean leftArm) {
        if (!ownFirstPerson(p)) return thirdPerson(p, partialTick, liftDeg, leftArm);
        // Subtracting the lift lowers the pitch, and a lower pitch points the arm further up.
        float armP = AwakenedAnimations.firstPersonArmPitch(p.getViewXRot(partialTick)) - liftDeg;
        return com.fensaro.awakened.core.AimUtil.shoulderHand(
            p.getEyePosition(partialTick), p.getViewYRot(partialTick), armP,
            leftArm ? -1 : 1, FP_WIDTH, FP_DROP, FP_REACH);
    }

    /** Hand position from the body yaw, with the arm raised by {@code liftDeg}. */
    static net.minecraft.world.phys.Vec3 thirdPerson(net.minecraft.world.entity.player.Player p,
                                                     float partialTick, float liftDeg, boolean leftArm) {
        // The body yaw is used rather than the head yaw, so turning the head alone does not move
        // the hands.
        float baseYaw = net.minecraft.util.Mth.rotLerp(partialTick, p.yBodyRotO, p.yBodyRot);
        return com.fensaro.awakened.core.AimUtil.shoulderHand(
            p.getEyePosition(partialTick), baseYaw, -liftDeg,
            leftArm ? -1 : 1, 0.31, 0.25, 0.70);
    }
}
