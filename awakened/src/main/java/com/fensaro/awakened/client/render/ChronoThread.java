/*
 * Draws a ribbon through a list of world points as quads that face the camera, in FxLayer.LIGHT,
 * using ChronoDial's argb colours and its quad emitter. draw measures the total length, turns
 * windUp into a cut distance, and walks the segments. Each visible segment goes to segment twice:
 * once at the full half-width in amber and once at the narrower core half-width in white-gold.
 * segment makes the vertices relative to the camera and sets the ribbon's sideways direction from
 * the view.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.core.Lab;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A textureless ribbon following a polyline of points, drawn as two
 * stacked passes in the light layer: a wide gold band and a narrower
 * white-gold core. The ribbon can be raised above the points and cut
 * back from its first point by a wind-up fraction.
 */
public final class ChronoThread {

	/**
	 * Full ribbon width in world units; draw halves it before use.
	 */
	static final Lab.Value WIDTH =
			Lab.CLIENT.def("chrono.thread.width", 0.07, 0.01, 0.4, 0.005);
	/**
	 * Core width as a fraction of the outer band.
	 */
	static final Lab.Value CORE =
			Lab.CLIENT.def("chrono.thread.core", 0.35, 0.05, 1.0, 0.01);
	static final Lab.Value ALPHA =
			Lab.CLIENT.def("chrono.thread.alpha", 0.55, 0.0, 1.0, 0.01);
	static final Lab.Value CORE_ALPHA =
			Lab.CLIENT.def("chrono.thread.core_alpha", 0.8, 0.0, 1.0, 0.01);

	private ChronoThread() { }

	public static void preloadLabKeys() {
		// Calling this initialises the class, which registers its Lab values.
	}

	/**
	 * Draw one ribbon: {@code points} are world positions; {@code cam} is the
	 * camera world position, subtracted to get camera-relative vertices;
	 * {@code lift} raises the ribbon. {@code windUp} = 0 draws the whole
	 * run, otherwise that fraction of the total length is cut away from
	 * the first point.
	 */
	public static void draw(PoseStack.Pose pose, MultiBufferSource buffers, List<Vec3> points,
							Vec3 cam, float lift, float windUp, float alpha) {
		// Fewer than two points gives no segment, and a windUp of 1 or more would cut away the
		// whole length.
		if (points.size() < 2 || alpha <= 0f || windUp >= 1f) {
			return;
		}
		// Total arc length; windUp is a fraction of it.
		float total = 0f;
		for (int i = 1; i < points.size(); i++) {
			total += (float) points.get(i).distanceTo(points.get(i - 1));
		}
		// When all the points nearly coincide there is no length to walk or to cut.
		if (total < 1.0e-3f) {
			return;
		}
		float half = WIDTH.getF() * 0.5f;
		float coreHalf = half * CORE.getF();
		int gold = ChronoDial.argb(ALPHA.getF() * alpha, ChronoDial.AMBER);
		int core = ChronoDial.argb(CORE_ALPHA.getF() * alpha, ChronoDial.WHITE_GOLD);
		var vc = FxLayers.begin(buffers, FxLayer.LIGHT);

		// Example: windUp 0.25 on a total length of 8 gives a cut of 2, so segments ending at or
		// before distance 2 are skipped. A negative windUp clamps to 0.
		float cut = Mth.clamp(windUp, 0f, 1f) * total;
		float walked = 0f;
		for (int i = 1; i < points.size(); i++) {
			Vec3 a = points.get(i - 1);
			Vec3 b = points.get(i);
			float len = (float) b.distanceTo(a);
			float segEnd = walked + len;
			// Skipped segments still advance walked, so the distances of later segments stay
			// correct.
			if (segEnd <= cut || len <= 1.0e-4f) {
				walked = segEnd;
				continue;
			}
			// The segment the cut falls in is drawn only from the cut onward.
			float from = Math.max(0f, (cut - walked) / len);
			Vec3 start = a.lerp(b, from);
			// The gold band is drawn first and the core second, so the core lies over it.
			segment(pose, vc, start, b, cam, lift, half, gold);
			segment(pose, vc, start, b, cam, lift, coreHalf, core);
			walked = segEnd;
		}
	}

	private static void segment(PoseStack.Pose pose, VertexConsumer vc, Vec3 a, Vec3 b,
								Vec3 cam, float lift, float half, int color) {
		// Camera-relative endpoints, raised by lift.
		float ax = (float) (a.x - cam.x);
		// lift is added in world y before the camera is subtracted.
		float ay = (float) (a.y + lift - cam.y);
		float az = (float) (a.z - cam.z);
		float bx = (float) (b.x - cam.x);
		float by = (float) (b.y + lift - cam.y);
		float bz = (float) (b.z - cam.z);

		// Sideways = segment direction crossed with the view vector to the
		// segment midpoint, so the ribbon faces the camera.
		float dx = bx - ax;
		float dy = by - ay;
		float dz = bz - az;
		float mx = (ax + bx) * 0.5f;
		float my = (ay + by) * 0.5f;
		float mz = (az + bz) * 0.5f;
		// This is the cross product d × m. It is perpendicular to both the segment and the line of
		// sight to its midpoint, since the camera is at the origin in these coordinates.
		float sx = dy * mz - dz * my;
		float sy = dz * mx - dx * mz;
		float sz = dx * my - dy * mx;
		float sl = Mth.sqrt(sx * sx + sy * sy + sz * sz);
		// The product vanishes when the segment points straight along the line of sight, leaving
		// no sideways direction, so nothing is drawn.
		if (sl < 1.0e-6f) {
			return;
		}
		// Scaling by half / sl rescales the sideways vector to exactly the requested half-width.
		sx *= half / sl;
		sy *= half / sl;
		sz *= half / sl;
		ChronoDial.quad(pose, vc, ax - sx, ay - sy, az - sz, ax + sx, ay + sy, az + sz,
				bx + sx, by + sy, bz + sz, bx - sx, by - sy, bz - sz, color);
	}
}
