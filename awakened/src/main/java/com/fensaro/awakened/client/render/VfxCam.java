package com.fensaro.awakened.client.render;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * The frame's camera position and orientation, kept for passes that don't
 * receive the camera state directly.
 */
final class VfxCam {

    /**
     * Vec3.ZERO until the first update.
     */
    private static Vec3 position = Vec3.ZERO;
    private static final Quaternionf orientation = new Quaternionf();

    private VfxCam() {}

    /** Stores the frame's camera position and orientation. */
    static void update(Vec3 pos, Quaternionf orient) {
        position = pos;
        // Copied in, so later changes to the caller's quaternion don't reach it.
        orientation.set(orient);
    }

    static Vec3 position() {
        return position;
    }

    /** Returns a copy, so callers can't modify the stored orientation. */
    static Quaternionf orientation() {
        return new Quaternionf(orientation);
    }

    /** The yaw in degrees that turns +Z toward the camera. */
    static float yawToCameraDeg(Vec3 worldPos) {
        Vec3 d = position.subtract(worldPos);
        // 0 when the camera lies straight along +Z from the point, 90 when along +X.
        return (float) Math.toDegrees(Math.atan2(d.x, d.z));
    }
}
