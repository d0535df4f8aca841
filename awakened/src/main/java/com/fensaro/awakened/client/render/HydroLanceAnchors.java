/*
 * Works out where the water lance's hands and tip are while it is charged. The charge age drives
 * an arm lift and a twist. Each ramps linearly from 0 to its start value over the first 3 ticks,
 * then moves toward its full value over the next 37 ticks. Hands come from the body yaw, turned by
 * the twist and raised by the lift. The tip comes from the first-person lance when viewing through
 * the player's eyes, and otherwise runs out from the hand along the view direction.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.hydro.HydroVisual;

/**
 * Hand and tip positions of the water lance while it is charged. The arms lift and twist as the
 * charge is drawn.
 */
public final class HydroLanceAnchors {
    private HydroLanceAnchors() {}

    /** Arm lift in degrees, at draw start and at full draw. */
    private static final float LIFT_START = 60f, LIFT_FULL = 75f;
    /** Arm twist in degrees, at draw start and at full draw. */
    private static final float TWIST_START = 12f, TWIST_FULL = 25f;
    /**
     * Ticks over which lift and twist rise from 0 to their start values.
     */
    private static final float RAMP_TICKS = 3f;

    static long chargeAge(net.minecraft.world.entity.player.Player p) {
        // The age is in game ticks and comes from the player's hydro visual state.
        return HydroVisual.of(p).lanceAge(p.level().getGameTime());
    }

    static boolean wet(net.minecraft.world.entity.player.Player p) {
        return HydroVisual.of(p).lanceWet();
    }

    static float armLift(float age) { return keyed(age, LIFT_START, LIFT_FULL); }

    static float twist(float age) { return keyed(age, TWIST_START, TWIST_FULL); }

    /** Ramps from 0 to {@code start} over the first ticks, then moves towards {@code full} as the
     *  draw progresses. */
    private static float keyed(float age, float start, float full) {
        // Example: age 1.5 gives 60 × 0.5 = 30° of lift.
        if (age < RAMP_TICKS) return start * (age / RAMP_TICKS);
        return net.minecraft.util.Mth.lerp(drawn(age), start, full);
    }

    /** Draw progress 0→1 after the ramp. */
    private static float drawn(float age) {
        // The draw completes 37 ticks after the ramp, at age 40. Example: age 21.5 gives 0.5 and a
        // lift of 67.5°.
        return net.minecraft.util.Mth.clamp((age - RAMP_TICKS) / 37.0f, 0f, 1f);
    }

    /** Hand position from the body yaw, twisted and lifted by the draw. */
    static net.minecraft.world.phys.Vec3 hand(net.minecraft.world.entity.player.Player p,
                                 float partialTick, float age, boolean leftArm) {
        double side = leftArm ? -1 : 1;
        // Twist is subtracted for the right arm and added for the left, so the two arms turn in
        // opposite directions.
        double facing = net.minecraft.util.Mth.rotLerp(partialTick, p.yBodyRotO, p.yBodyRot)
            - side * twist(age);
        return com.fensaro.awakened.core.AimUtil.shoulderHand(
            p.getEyePosition(partialTick), facing, -armLift(age),
            side, 0.31, 0.25, 0.70);
    }

    /** The lance tip: in first person from the first-person lance, otherwise out from the hand
     *  along the view direction. */
    static net.minecraft.world.phys.Vec3 tip(net.minecraft.world.entity.player.Player p,
                                             float partialTick, float age, boolean leftArm, float len) {
        // In first person the tip comes from the first-person lance, so it does not use the
        // third-person hand.
        if (HydroHands.ownFirstPerson(p)) return HydroLanceFirstPerson.worldTip(p, partialTick, age, leftArm, len);
        net.minecraft.world.phys.Vec3 look = p.getViewVector(partialTick);
        // The tip sits len - 0.32 blocks from the hand along the view direction.
        return hand(p, partialTick, age, leftArm).add(look.scale(len - 0.32f));
    }

}
