package net.minecraft.client.animation;

import org.joml.Vector3fc;

/** Stand-in for net.minecraft.client.animation.Keyframe: a value at a time in seconds. */
public record Keyframe(float timestamp, Vector3fc target, AnimationChannel.Interpolation interpolation) {
}
