package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Stand-in for com.mojang.math.Transformation: translation, left rotation, scale, right rotation. */
public record Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
}
