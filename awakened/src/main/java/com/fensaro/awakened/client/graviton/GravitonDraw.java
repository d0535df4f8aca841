package com.fensaro.awakened.client.graviton;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Shared triangle/ribbon/bracket emitters for the Gravitational Manipulator's field rendering, writing
 * position + colour vertices straight into a {@code VertexConsumer}.
 */
public final class GravitonDraw {
	private GravitonDraw() {}

	// ---- colour ----------------------------------------------------------------------------

	public static int argb(float alpha, int rgb) {
		// Alpha outside 0..1 is clamped; 0.5 gives round(127.5) = 128.
		int a = Mth.clamp(Math.round(alpha * 255), 0, 255);
		// The top byte of rgb is masked off so it cannot disturb the alpha.
		return (a << 24) | (rgb & 0xFFFFFF);
	}

	// ---- geometry --------------------------------------------------------------------------

	public static void tri(PoseStack.Pose pose, VertexConsumer vc, Vec3 a, int ca, Vec3 b, int cb, Vec3 c, int cc) {
		vc.addVertex(pose, (float) a.x, (float) a.y, (float) a.z).setColor(ca);
		vc.addVertex(pose, (float) b.x, (float) b.y, (float) b.z).setColor(cb);
		vc.addVertex(pose, (float) c.x, (float) c.y, (float) c.z).setColor(cc);
	}

	/** Quad {@code a-b-c-d}; one winding (false) or both windings (true). */
	public static void quad(PoseStack.Pose pose, VertexConsumer vc, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int c0, int c1, boolean bothSides) {
		// Both triangles share the diagonal a-c. c0 goes on a and d and c1 on b and c, so the
		// colour blends from the a-d edge to the b-c edge.
		tri(pose, vc, a, c0, b, c1, c, c1);
		tri(pose, vc, a, c0, c, c1, d, c0);
		if (bothSides) {
			// The reversed winding makes the quad visible from behind when one winding is culled.
			tri(pose, vc, a, c0, c, c1, b, c1);
			tri(pose, vc, a, c0, d, c0, c, c1);
		}
	}

	/**
	 * A camera-facing ribbon along an open polyline at a constant world width: on each side of the spine a strip
	 * runs from offset {@code inner} ({@code rgbIn}, {@code alphaIn}) to offset {@code outer} ({@code rgbOut},
	 * {@code alphaOut}), with the colours blended across the strip. {@code fade} gives per-sample alpha scaling
	 * and needs at least {@code pts.length} entries.
	 */
	public static void ribbon(PoseStack.Pose pose, VertexConsumer vc, Vec3[] pts, float[] fade, Vec3 cam,
	                          double inner, double outer, float alphaIn, float alphaOut, int rgbIn, int rgbOut, boolean bothSides) {
		Vec3[] side = new Vec3[pts.length];
		for (int i = 0; i < pts.length; i++) {
			// Central difference for the tangent, one-sided at the two ends. A single point gives
			// a zero tangent, falls back to up and draws no segment.
			Vec3 t = pts[Math.min(i + 1, pts.length - 1)].subtract(pts[Math.max(i - 1, 0)]);
			// The tangent crossed with the direction to the camera is perpendicular to both, so
			// the strip faces the camera.
			Vec3 s = t.cross(cam.subtract(pts[i]));
			// Near zero when the spine points at the camera or neighbouring points coincide.
			side[i] = s.lengthSqr() < 1.0E-9 ? new Vec3(0, 1, 0) : s.normalize();
		}
		for (int i = 0; i + 1 < pts.length; i++) {
			int ci0 = argb(alphaIn * fade[i], rgbIn), ci1 = argb(alphaIn * fade[i + 1], rgbIn);
			int co0 = argb(alphaOut * fade[i], rgbOut), co1 = argb(alphaOut * fade[i + 1], rgbOut);
			for (int sign : new int[]{-1, 1}) {
				Vec3 i0 = pts[i].add(side[i].scale(inner * sign)), i1 = pts[i + 1].add(side[i + 1].scale(inner * sign));
				Vec3 o0 = pts[i].add(side[i].scale(outer * sign)), o1 = pts[i + 1].add(side[i + 1].scale(outer * sign));
				tri(pose, vc, i0, ci0, i1, ci1, o1, co1);
				tri(pose, vc, i0, ci0, o1, co1, o0, co0);
				if (bothSides) {
					tri(pose, vc, i0, ci0, o1, co1, i1, ci1);
					tri(pose, vc, i0, ci0, o0, co0, o1, co1);
				}
			}
		}
	}

	/**
	 * A camera-facing ribbon along a closed loop at a constant world width: full {@code alpha} on the spine,
	 * fading to {@code alpha × edge} at offset {@code half} on each side. {@code fade} scales alpha per sample.
	 * Where the side direction degenerates it falls back to world up.
	 */
	public static void ribbonLoop(PoseStack.Pose pose, VertexConsumer vc, Vec3[] pts, float[] fade, Vec3 cam,
	                              double half, float alpha, float edge, int rgb, boolean bothSides) {
		int n = pts.length;
		Vec3[] side = new Vec3[n];
		for (int i = 0; i < n; i++) {
			// Indices wrap, so the seam points use their neighbours across the join. An empty
			// array draws nothing.
			Vec3 t = pts[(i + 1) % n].subtract(pts[(i - 1 + n) % n]);
			Vec3 s = t.cross(cam.subtract(pts[i]));
			side[i] = s.lengthSqr() < 1.0E-12 ? new Vec3(0, 1, 0) : s.normalize();
		}
		for (int i = 0; i < n; i++) {
			// j wraps to 0, so the last segment closes the loop back to the first point.
			int j = (i + 1) % n;
			int c0 = argb(alpha * fade[i], rgb), c1 = argb(alpha * fade[j], rgb);
			int e0 = argb(alpha * fade[i] * edge, rgb), e1 = argb(alpha * fade[j] * edge, rgb);
			for (int sign : new int[]{-1, 1}) {
				Vec3 o0 = pts[i].add(side[i].scale(half * sign)), o1 = pts[j].add(side[j].scale(half * sign));
				tri(pose, vc, pts[i], c0, pts[j], c1, o1, e1);
				tri(pose, vc, pts[i], c0, o1, e1, o0, e0);
				if (bothSides) {
					tri(pose, vc, pts[i], c0, o1, e1, pts[j], c1);
					tri(pose, vc, pts[i], c0, o0, e0, o1, e1);
				}
			}
		}
	}

	/** Four "L" corner brackets around {@code c} at half-extents {@code hw} x {@code hh} along {@code right}/{@code up},
	 * each arm pointing inward; each arm is {@code arm} long and {@code thick} wide (world units). */
	public static void bracket(PoseStack.Pose pose, VertexConsumer vc, Vec3 c, Vec3 right, Vec3 up,
	                           double hw, double hh, double arm, double thick, int color, boolean bothSides) {
		for (int sx = -1; sx <= 1; sx += 2) {
			for (int sy = -1; sy <= 1; sy += 2) {
				Vec3 corner = c.add(right.scale(hw * sx)).add(up.scale(hh * sy));
				// inX and inY point from the corner toward c.
				Vec3 inX = right.scale(-sx), inY = up.scale(-sy);
				bar(pose, vc, corner, corner.add(inX.scale(arm)), inY, thick, color, bothSides);
				// This arm starts thick along inY so it doesn't overdraw the corner square the
				// first bar already covers.
				bar(pose, vc, corner.add(inY.scale(thick)), corner.add(inY.scale(arm)), inX, thick, color, bothSides);
			}
		}
	}

	private static void bar(PoseStack.Pose pose, VertexConsumer vc, Vec3 a, Vec3 b, Vec3 inward, double thick,
	                        int color, boolean bothSides) {
		// Width is added on the inward side only, so the a-b line stays the bracket's outer edge.
		Vec3 off = inward.scale(thick);
		quad(pose, vc, a, b, b.add(off), a.add(off), color, color, bothSides);
	}
}
