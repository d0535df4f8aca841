package com.fensaro.awakened.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Geometry helpers for drawing beams. */
public final class BeamDraw {
    private BeamDraw() {}

    public static Vector3f vec(Vec3 v) {
        return new Vector3f((float) v.x, (float) v.y, (float) v.z);
    }

    /** Two crossed quads along a→b, so the beam reads as a rod from any angle around its axis. */
    public static void beamSegment(PoseStack.Pose pose, VertexConsumer vc, Vector3f a, Vector3f b, float w, int color) {
        Vector3f axis = new Vector3f(b).sub(a);
        // A segment of zero length has no axis to normalize, so nothing is drawn.
        if (axis.lengthSquared() < 1.0E-8F) {
            return;
        }
        axis.normalize();
        // Two seed axes ensure one is never parallel to the beam (a vertical axis conflicts with a vertical beam).
        Vector3f u = Math.abs(axis.y) > 0.95F ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        // p1 is perpendicular to the beam. p2 is perpendicular to both the beam and p1, so the two
        // quads cross at right angles, each 2·w wide.
        Vector3f p1 = new Vector3f(axis).cross(u).normalize().mul(w);
        Vector3f p2 = new Vector3f(axis).cross(p1).normalize().mul(w);
        crossQuad(pose, vc, a, b, p1, color);
        crossQuad(pose, vc, a, b, p2, color);
    }

    /** One quad spanning {@code a±perp} to {@code b±perp}, drawn double-sided. */
    public static void crossQuad(PoseStack.Pose pose, VertexConsumer vc, Vector3f a, Vector3f b, Vector3f perp, int color) {
        Vector3f a0 = new Vector3f(a).add(perp), a1 = new Vector3f(a).sub(perp);
        Vector3f b0 = new Vector3f(b).add(perp), b1 = new Vector3f(b).sub(perp);
        // Front faces, then the same triangles with reversed winding so the quad shows from both sides.
        tri(pose, vc, a0, b0, b1, color);
        tri(pose, vc, a0, b1, a1, color);
        tri(pose, vc, a0, b1, b0, color);
        tri(pose, vc, a0, a1, b1, color);
    }

    /**
     * Each call emits three vertices carrying only position and colour. The consumer's render type
     * must accept that layout.
     */
    public static void tri(PoseStack.Pose pose, VertexConsumer vc, Vector3f a, Vector3f b, Vector3f c, int color) {
        vc.addVertex(pose, a.x, a.y, a.z).setColor(color);
        vc.addVertex(pose, b.x, b.y, b.z).setColor(color);
        vc.addVertex(pose, c.x, c.y, c.z).setColor(color);
    }
}
