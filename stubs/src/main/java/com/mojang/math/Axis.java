package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Stand-in for com.mojang.math.Axis: a rotation axis making JOML quaternions. */
@FunctionalInterface
public interface Axis {
    Axis XN = of(-1, 0, 0);
    Axis XP = of(1, 0, 0);
    Axis YN = of(0, -1, 0);
    Axis YP = of(0, 1, 0);
    Axis ZN = of(0, 0, -1);
    Axis ZP = of(0, 0, 1);

    /**
     * Mojang's of takes a Vector3f; this one takes its three components.
     */
    static Axis of(float x, float y, float z) {
        Vector3f v = new Vector3f(x, y, z);
        return rad -> new Quaternionf().rotationAxis(rad, v);
    }

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
