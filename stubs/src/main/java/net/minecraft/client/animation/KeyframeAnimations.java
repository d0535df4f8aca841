package net.minecraft.client.animation;

import org.joml.Vector3f;

/** Stand-in for net.minecraft.client.animation.KeyframeAnimations: keyframe value helpers. */
public final class KeyframeAnimations {
    private KeyframeAnimations() {}

    public static Vector3f degreeVec(float x, float y, float z) { return new Vector3f(x, y, z).mul((float) (Math.PI / 180)); }
    public static Vector3f posVec(float x, float y, float z) { return new Vector3f(x, -y, z); }
}
