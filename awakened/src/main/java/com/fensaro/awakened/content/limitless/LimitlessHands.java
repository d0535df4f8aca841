/*
 * Computes world positions near the caster's hands from the eye position and camera angles, mostly
 * through AimUtil.shoulderHand, with a different pair of offsets in first person than in third.
 * redTip always uses side 1.0, while purpleHand lets the caller choose the side. purpleMerge is a
 * point straight down the aim.
 */
package com.fensaro.awakened.content.limitless;

import com.fensaro.awakened.core.AimUtil;

import net.minecraft.world.phys.Vec3;

/** Hand positions for Limitless casts, with separate offsets for first and third person. */
public final class LimitlessHands {

    private LimitlessHands() {
    }

    /** Where red is released from the hand. */
    public static Vec3 redTip(final Vec3 eye, final double cameraYaw, final double cameraPitch,
                              final boolean firstPerson) {
        // Apart from the fixed side, this differs from purpleHand only in its last argument, 0.78
        // instead of 0.7.
        return AimUtil.shoulderHand(eye, cameraYaw, cameraPitch, 1.0,
            firstPerson ? 0.37 : 0.31, firstPerson ? 0.37 : 0.25, 0.78);
    }

    /** The position of hand {@code side} for a purple cast. */
    public static Vec3 purpleHand(final Vec3 eye, final double cameraYaw, final double cameraPitch,
                                  final int side, final boolean firstPerson) {
        return AimUtil.shoulderHand(eye, cameraYaw, cameraPitch, side,
            firstPerson ? 0.37 : 0.31, firstPerson ? 0.37 : 0.25, 0.7);
    }

    /** Where the two hands converge: a fixed distance down the aim, slightly below eye level. */
    public static Vec3 purpleMerge(final Vec3 eye, final double yaw, final double pitch) {
        // The point sits 1.3 along the aim and then 0.27 lower in world Y. Because the drop is in
        // Y rather than along the view, it stays vertical at any pitch: looking level, the point
        // is 1.3 ahead and 0.27 below the eye.
        return eye.add(AimUtil.direction(yaw, pitch).scale(1.3)).subtract(0.0, 0.27, 0.0);
    }
}
