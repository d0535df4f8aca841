package com.zigythebird.playeranimcore.math;

/** Stand-in for com.zigythebird.playeranimcore.math.Vec3f: an immutable float triple. */
public record Vec3f(float x, float y, float z) {
    public static final Vec3f ZERO = new Vec3f(0, 0, 0);
}
