/*
 * Draws a clock dial as flat coloured quads in FxLayer.LIGHT. Callers supply a right/up basis, for
 * example from upright, and a Face. draw reads the Lab tuning once into a Style, then sends the
 * twelve marks and every hand through bar, which turns an angle and a radial span into a quad and
 * passes it to quad. All widths and lengths scale with the face radius, and every colour comes
 * from argb applied to a float opacity and one of the two palette colours. ChronoThread reuses
 * quad, argb and the palette.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.core.Lab;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A chronometer face: 12 marks around a centre plus any number of hands,
 * drawn as textureless bars in the light layer. Lit marks and hands get two
 * stacked passes - a wide amber fringe and a crisp white-gold core; unlit
 * marks are a single dim amber bar. The quarter positions reach further in
 * than the plain marks.
 */
public final class ChronoDial {

	public static final int WHITE_GOLD = 0xFFF3C8;
	public static final int AMBER = 0xE6C34A;

	/** 12 positions as 3 quarters; lit bitmask bit *i* = position *i* is on. */
	public static final int MARKS = 12;
	/**
	 * The low twelve bits are set, so every position from 0 to 11 is lit.
	 */
	public static final int ALL_LIT = 0xFFF;

	// Tuning. Widths are fractions of the dial radius, so the dial scales as one object.

	static final Lab.Value MARK_WIDTH =
			Lab.CLIENT.def("chrono.dial.mark_width", 0.045, 0.005, 0.2, 0.005);
	/** Inner end of a plain mark, as a fraction of the dial's reach. */
	static final Lab.Value MARK_INNER =
			Lab.CLIENT.def("chrono.dial.mark_inner", 0.8, 0.3, 1.0, 0.01);
	/** Quarter positions reach further in. */
	static final Lab.Value QUARTER_INNER =
			Lab.CLIENT.def("chrono.dial.quarter_inner", 0.7, 0.3, 1.0, 0.01);

	/**
	 * Half-width of each hand pass, as a fraction of the radius.
	 */
	static final Lab.Value HAND_WIDTH =
			Lab.CLIENT.def("chrono.dial.hand_width", 0.035, 0.005, 0.2, 0.005);

	/** Width scale of the fringe pass over the core pass. */
	static final Lab.Value FRINGE =
			Lab.CLIENT.def("chrono.dial.fringe", 2.6, 1.0, 6.0, 0.1);
	/**
	 * Fringe opacity; draw multiplies it by the face's alpha.
	 */
	static final Lab.Value FRINGE_ALPHA =
			Lab.CLIENT.def("chrono.dial.fringe_alpha", 0.35, 0.0, 1.0, 0.01);

	/**
	 * Core opacity for lit marks and hands; draw multiplies it by the face's alpha.
	 */
	static final Lab.Value CORE_ALPHA =
			Lab.CLIENT.def("chrono.dial.core_alpha", 0.85, 0.0, 1.0, 0.01);

	/** Opacity of unlit marks. */
	static final Lab.Value DARK_ALPHA =
			Lab.CLIENT.def("chrono.dial.dark_alpha", 0.22, 0.0, 1.0, 0.01);

	/**
	 * angle is in radians, measured from the dial's up axis toward right; length is a fraction of
	 * the face radius.
	 */
	public record Hand(float angle, float length) { }

	/**
	 * Bit i of litMask lights mark i. alpha scales every pass. spring pushes the marks outward by
	 * that fraction of the radius, with negative values treated as zero; hands ignore it.
	 */
	public record Face(float radius, int litMask, Hand[] hands, float alpha, float spring) { }

	private record Style(float markWidth, float markInner, float quarterInner,
						 float handWidth, float fringe, float fringeAlpha,
						 float coreAlpha, float darkAlpha) {
		/**
		 * A snapshot of the current Lab values, taken once per draw so all bars of one dial use
		 * the same tuning.
		 */
		static Style read() {
			return new Style(MARK_WIDTH.getF(), MARK_INNER.getF(), QUARTER_INNER.getF(),
					HAND_WIDTH.getF(), FRINGE.getF(), FRINGE_ALPHA.getF(),
					CORE_ALPHA.getF(), DARK_ALPHA.getF());
		}
	}

	private ChronoDial() { }

	public static void preloadLabKeys() {
		// Calling this initialises the class, which registers its Lab values.
	}

	/**
	 * A right/up basis for a dial that faces the camera horizontally and
	 * stays upright. Falls back to facing along -z when the camera is
	 * directly above or below the centre.
	 */
	public static Vector3f[] upright(Vec3 centre, Vec3 cam) {
		// Horizontal offset from the camera to the centre; the vertical part is dropped, so the
		// dial never tilts.
		float fx = (float) (centre.x - cam.x);
		float fz = (float) (centre.z - cam.z);
		float len = Mth.sqrt(fx * fx + fz * fz);
		// A near-zero horizontal distance would divide by almost nothing, so a fixed direction is
		// used instead.
		if (len < 1.0e-4f) {
			fx = 0f;
			fz = -1f;
		} else {
			// Example: a centre 5 blocks along +z from the camera gives f = (0, 1) and right =
			// (-1, 0, 0).
			fx /= len;
			fz /= len;
		}
		// Right is horizontal and perpendicular to the view direction; up is world up.
		return new Vector3f[] {new Vector3f(-fz, 0f, fx), new Vector3f(0f, 1f, 0f)};
	}

	public static void draw(PoseStack.Pose pose, MultiBufferSource buffers,
			Vector3f centre, Vector3f right, Vector3f up, Face face) {
		// Nothing is emitted for a transparent or zero-sized face, and the light buffer is never
		// requested.
		if (face.alpha() <= 0f || face.radius() <= 0f) {
			return;
		}
		Style s = Style.read();
		var vc = FxLayers.begin(buffers, FxLayer.LIGHT);
		float r = face.radius();
		// Outer end of every mark. Spring 0.25 on radius 1 gives a reach of 1.25; the inner ends
		// are fractions of the same reach, so the marks move out as a whole.
		float reach = r * (1f + Math.max(0f, face.spring()));
		float lit = s.coreAlpha() * face.alpha();
		float fringe = s.fringeAlpha() * face.alpha();
		float dark = s.darkAlpha() * face.alpha();
		// Used as the half-width passed to bar, which offsets each side by w; the default 0.045 on
		// radius 2 gives 0.09 either side.
		float mw = s.markWidth() * r;

		for (int i = 0; i < MARKS; i++) {
			// 0.5235988 is pi/6, so positions sit 30 degrees apart, with position 0 on the up
			// axis.
			float angle = i * 0.5235988f;
			// Positions 0, 3, 6 and 9 are the quarters. At reach 1 with the defaults, they start
			// at 0.7 instead of 0.8.
			float inner = (i % 3 == 0 ? s.quarterInner() : s.markInner()) * reach;
			boolean on = (face.litMask() & (1 << i)) != 0;
			if (on) {
				// The fringe goes first and runs one mark half-width past each end and FRINGE
				// times wider, so the core drawn after it sits inside its glow.
				bar(pose, vc, centre, right, up, angle, inner - mw, reach + mw, mw * s.fringe(),
						argb(fringe, AMBER));
				bar(pose, vc, centre, right, up, angle, inner, reach, mw, argb(lit, WHITE_GOLD));
			} else {
				// Unlit marks: a single dim bar.
				bar(pose, vc, centre, right, up, angle, inner, reach, mw, argb(dark, AMBER));
			}
		}
		// Hands use the bare radius and ignore spring, so their length does not follow the marks.
		float hw = s.handWidth() * r;
		for (Hand hand : face.hands()) {
			float length = hand.length() * r;
			// Both hand passes begin behind the centre, the fringe at -2hw and the core at -hw,
			// which leaves a short tail past the hub.
			bar(pose, vc, centre, right, up, hand.angle(), -hw * 2f, length + hw, hw * s.fringe(),
					argb(fringe, AMBER));
			bar(pose, vc, centre, right, up, hand.angle(), -hw, length, hw, argb(lit, WHITE_GOLD));
		}
	}

	/** A bar along the given dial angle, from {@code from} to {@code to} out from the centre. */
	private static void bar(PoseStack.Pose pose, VertexConsumer vc,
							Vector3f c, Vector3f right, Vector3f up,
							float angle, float from, float to, float w, int color) {
		// Skips bars whose alpha byte is zero, for example when a Lab alpha is set to 0 or a small
		// face alpha rounds down.
		if ((color >>> 24) == 0) {
			return;
		}
		float sin = Mth.sin(angle);
		float cos = Mth.cos(angle);
		// Radial direction and sideways half-width offset in the dial plane.
		float ax = sin * right.x + cos * up.x;
		float ay = sin * right.y + cos * up.y;
		float az = sin * right.z + cos * up.z;
		// The in-plane perpendicular to the radial direction, scaled to the half-width w.
		float px = (cos * right.x - sin * up.x) * w;
		float py = (cos * right.y - sin * up.y) * w;
		float pz = (cos * right.z - sin * up.z) * w;
		float x0 = c.x + ax * from;
		float y0 = c.y + ay * from;
		float z0 = c.z + az * from;
		float x1 = c.x + ax * to;
		float y1 = c.y + ay * to;
		float z1 = c.z + az * to;
		// Corners are start-left, start-right, end-right, end-left, in order around the bar, as
		// quad expects.
		quad(pose, vc, x0 - px, y0 - py, z0 - pz, x0 + px, y0 + py, z0 + pz,
				x1 + px, y1 + py, z1 + pz, x1 - px, y1 - py, z1 - pz, color);
	}

	/**
	 * Emits the quadrilateral as triangles (a, b, c) and (a, c, d), then as the same triangles
	 * wound the other way: twelve vertices in all. The corners must be given in order around the
	 * edge.
	 */
	static void quad(PoseStack.Pose pose, VertexConsumer vc,
					 float ax, float ay, float az, float bx, float by, float bz,
					 float cx, float cy, float cz, float dx, float dy, float dz,
					 int color) {
		vc.addVertex(pose, ax, ay, az).setColor(color);
		vc.addVertex(pose, bx, by, bz).setColor(color);
		vc.addVertex(pose, cx, cy, cz).setColor(color);
		vc.addVertex(pose, ax, ay, az).setColor(color);
		vc.addVertex(pose, cx, cy, cz).setColor(color);
		vc.addVertex(pose, dx, dy, dz).setColor(color);
		// Reverse-wound copy so the quad shows from both sides
		vc.addVertex(pose, ax, ay, az).setColor(color);
		vc.addVertex(pose, cx, cy, cz).setColor(color);
		vc.addVertex(pose, bx, by, bz).setColor(color);
		vc.addVertex(pose, ax, ay, az).setColor(color);
		vc.addVertex(pose, dx, dy, dz).setColor(color);
		vc.addVertex(pose, cx, cy, cz).setColor(color);
	}

	/**
	 * The opacity is clamped before the shift, so values outside 0..1 can't corrupt the colour
	 * bits; any alpha already in rgb is masked away. Example: 0.35 gives round(89.25) = 89, or
	 * 0x59.
	 */
	static int argb(float alpha, int rgb) {
		return (Mth.clamp(Math.round(alpha * 255f), 0, 255) << 24) | (rgb & 0xFFFFFF);
	}
}
