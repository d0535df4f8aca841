/*
 * Breaks a living body into oriented boxes for see-through looks, and draws and samples them. A
 * box is eight camera-relative corners indexed by bits: bit 0 steps along the box's x, bit 1 up
 * its y, bit 2 along its z, so corner 0 is the low corner and corner 7 the high one.
 */
package com.fensaro.awakened.client.render.limitless;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A body as boxes, turned with its body yaw: an upright body of human proportions splits into
 * legs, torso and head; anything else is one box with a head block at its front.
 */
public final class BodyCubes {

    /** The six faces, as corner indices running around each face. */
    private static final int[][] FACES = {
        {0, 2, 6, 4}, {1, 3, 7, 5},   // -x, +x
        {0, 1, 5, 4}, {2, 3, 7, 6},   // -y, +y
        {0, 1, 3, 2}, {4, 5, 7, 6},   // -z, +z
    };

    private BodyCubes() {}

    /** The body's boxes this frame, camera-relative. */
    public static List<Vector3f[]> collect(LimitlessFrame f, LivingEntity e) {
        Vec3 feet = e.getPosition(f.partialTick);
        float yaw = Mth.lerp(f.partialTick, e.yBodyRotO, e.yBodyRot) * Mth.DEG_TO_RAD;
        float w = e.getBbWidth(), h = e.getBbHeight();
        List<Vector3f[]> out = new ArrayList<>();
        if (h >= w * 1.5F) {
            // Box fractions of height: legs to 3/8, torso to 3/4, head above.
            float legs = h * 0.375F, torso = h * 0.75F;
            out.add(box(f, feet, yaw, -w * 0.45F, 0F, -w * 0.2F, -0.02F, legs, w * 0.2F));
            out.add(box(f, feet, yaw, 0.02F, 0F, -w * 0.2F, w * 0.45F, legs, w * 0.2F));
            out.add(box(f, feet, yaw, -w * 0.5F, legs, -w * 0.25F, w * 0.5F, torso, w * 0.25F));
            out.add(box(f, feet, yaw, -w * 0.4F, torso, -w * 0.4F, w * 0.4F, h, w * 0.4F));
        } else {
            float head = Math.min(w, h) * 0.45F;
            out.add(box(f, feet, yaw, -w * 0.5F, 0F, -w * 0.5F, w * 0.5F, h - head * 0.3F, w * 0.5F));
            out.add(box(f, feet, yaw, -head * 0.5F, h - head, w * 0.5F - head * 0.2F, head * 0.5F, h, w * 0.5F + head * 0.8F));
        }
        return out;
    }

    /** A box from body-local bounds (x right, y up, z forward), turned by {@code yaw} about the feet. */
    private static Vector3f[] box(LimitlessFrame f, Vec3 feet, float yaw,
            float x0, float y0, float z0, float x1, float y1, float z1) {
        // Body yaw 0 faces +z; turning by yaw maps local forward to (-sin, cos).
        float s = Mth.sin(yaw), c = Mth.cos(yaw);
        Vector3f base = f.rel(feet);
        Vector3f[] out = new Vector3f[8];
        for (int i = 0; i < 8; i++) {
            float x = (i & 1) == 0 ? x0 : x1, y = (i & 2) == 0 ? y0 : y1, z = (i & 4) == 0 ? z0 : z1;
            out[i] = new Vector3f(base.x + x * c - z * s, base.y + y, base.z + x * s + z * c);
        }
        return out;
    }

    /** Fills the box's faces that look toward the eye (the camera is the origin). */
    public static void frontFaces(LimitlessMesh m, Vector3f[] c, int color) {
        Vector3f centre = lerp(c, 0.5F, 0.5F, 0.5F, new Vector3f());
        Vector3f mid = new Vector3f();
        for (int[] q : FACES) {
            mid.set(c[q[0]]).add(c[q[1]]).add(c[q[2]]).add(c[q[3]]).mul(0.25F);
            // Outward normal ≈ face centre minus box centre; it faces the eye when it points back at the origin.
            float facing = (mid.x - centre.x) * mid.x + (mid.y - centre.y) * mid.y + (mid.z - centre.z) * mid.z;
            if (facing < 0F) m.quad(c[q[0]], color, c[q[1]], color, c[q[2]], color, c[q[3]], color);
        }
    }

    /** The box grown by {@code d} blocks on every side, along its own axes, written into {@code out}. */
    public static Vector3f[] inflate(Vector3f[] c, float d, Vector3f[] out) {
        Vector3f ex = axis(c[1], c[0]), ey = axis(c[2], c[0]), ez = axis(c[4], c[0]);
        for (int i = 0; i < 8; i++) {
            if (out[i] == null) out[i] = new Vector3f();
            float sx = (i & 1) == 0 ? -d : d, sy = (i & 2) == 0 ? -d : d, sz = (i & 4) == 0 ? -d : d;
            out[i].set(c[i]).fma(sx, ex).fma(sy, ey).fma(sz, ez);
        }
        return out;
    }

    private static Vector3f axis(Vector3f to, Vector3f from) {
        Vector3f a = new Vector3f(to).sub(from);
        return a.lengthSquared() < 1.0e-12F ? a : a.normalize();
    }

    /** The point at fractions ({@code u}, {@code v}, {@code w}) across the box, written into {@code out}. */
    public static Vector3f lerp(Vector3f[] c, float u, float v, float w, Vector3f out) {
        float x = 0, y = 0, z = 0;
        for (int i = 0; i < 8; i++) {
            float k = ((i & 1) == 0 ? 1F - u : u) * ((i & 2) == 0 ? 1F - v : v) * ((i & 4) == 0 ? 1F - w : w);
            x += c[i].x * k;
            y += c[i].y * k;
            z += c[i].z * k;
        }
        return out.set(x, y, z);
    }
}
