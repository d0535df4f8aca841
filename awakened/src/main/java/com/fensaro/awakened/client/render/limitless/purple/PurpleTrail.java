/*
 * Draws the tail left behind the thrown purple ball as ribbons, twisting strands, stacked discs,
 * wake rings and a cut line, and sheds dust particles along it each tick. Everything is keyed on
 * path distance d along the throw from the merge point: age 50 is where d is zero, and passed()
 * turns a distance back into the age the ball reached it. stretch picks the span of distance still
 * glowing, and each sample gets its glow from lit and whole and its size from width, both based on
 * how long ago the ball passed that point. paint and light build the painted and lit layers from
 * the same spans, so they line up, and tick is driven by level ticks rather than frames. The three
 * scratch arrays are refilled in full before every ribbon call, so one instance builds only one
 * ribbon at a time.
 */
package com.fensaro.awakened.client.render.limitless.purple;

import com.fensaro.awakened.client.render.limitless.Ease;
import com.fensaro.awakened.client.render.limitless.LimitlessFrame;
import com.fensaro.awakened.client.render.limitless.LimitlessMesh;
import com.fensaro.awakened.client.render.limitless.SpaceBend;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Lab;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The tail left behind the thrown ball: the ribbon body, its twisting strands, the discs down the axis,
 * the wake rings along the flight, and the cut line. Each part is painted and lit from the same
 * {@link PurpleBeats}. As a point of the tail ages it breaks up into cells ({@link #whole}) and fades.
 */
final class PurpleTrail {

	/**
	 * Prefix shared by every tunable key here, matching the one in PurpleRelease.
	 */
	private static final String K = "limitless.purple.";

	/** How long each point of the tail keeps glowing after the ball passes it, in ticks. */
	private static final Lab.Value HANG = Lab.CLIENT.def(K + "streak_hang", 20, 4, 60, 1);

	/** Body width as a fraction of the ball radius. */
	private static final Lab.Value WIDTH = Lab.CLIENT.def(K + "streak_width", 0.42, 0.05, 1.0, 0.01);

	/** Strength of the lit tail and of the painted tail. */
	private static final Lab.Value ALPHA = Lab.CLIENT.def(K + "streak_alpha", 0.45, 0.0, 1.0, 0.01);
	private static final Lab.Value PAINT_ALPHA = Lab.CLIENT.def(K + "streak_paint", 0.55, 0.0, 1.0, 0.01);

	/** Number of twisting strands over the body. */
	private static final Lab.Value STRANDS = Lab.CLIENT.def(K + "streak_strands", 7, 0, 20, 1);

	/** Strength of the discs down the axis, lit and painted. */
	private static final Lab.Value DISC_ALPHA = Lab.CLIENT.def(K + "streak_discs", 0.14, 0.0, 0.4, 0.005);
	private static final Lab.Value DISC_PAINT = Lab.CLIENT.def(K + "streak_disc_paint", 0.08, 0.0, 0.4, 0.005);

	/** Dust particles shed along the tail per tick, before scaling with the ball. */
	private static final Lab.Value DUST = Lab.CLIENT.def(K + "streak_dust", 7, 0, 40, 1);

	/** The wake: one ring per this many ticks of flight. */
	private static final Lab.Value WAKE_EVERY = Lab.CLIENT.def(K + "wake_every", 7, 7, 20, 1);

	/** How long each wake ring keeps glowing before it is gone. */
	private static final Lab.Value WAKE_LIFE = Lab.CLIENT.def(K + "wake_life", 16, 4, 40, 1);
	private static final Lab.Value WAKE_ALPHA = Lab.CLIENT.def(K + "wake_alpha", 0.55, 0, 1, 0.01);
	/** How much the wake ring grows over its life, as a fraction of its birth size. */
	private static final Lab.Value WAKE_GROW = Lab.CLIENT.def(K + "wake_grow", 1.5, 0, 4, 0.05);

	/** How long the cut line lasts. */
	private static final Lab.Value CUT_LIFE = Lab.CLIENT.def(K + "cut_life", 72, 10, 72, 1);

	/** Cut-line alpha, out of 255. */
	private static final Lab.Value CUT_ALPHA = Lab.CLIENT.def(K + "cut_alpha", 235, 0, 255, 1);

	private static final int AIR = 0xD8C4FF;
	private static final int VIO = 0x9A50FF;
	private static final int VIO_DEEP = 0x5A22C0;
	private static final int VIO_HOT = 0xE6D6FF;
	private static final int STRAND = 0xB98AFF;

	/** The dust colours the tail sheds. */
	private static final int[] DUSK = { 0xB070FF, 0x9A58F0, 0xC9A2FF, 0xD8BCFF };

	/** Samples along the occupied span of the tail. */
	private static final int SAMPLES = 40;

	/** Gap between discs along the tail's axis. */
	private static final float DISC_STEP = 1.2f;

	// Scratch buffers reused for every ribbon.
	private final Vector3f[] pts = new Vector3f[SAMPLES];
	/**
	 * Per-sample widths, filled alongside pts.
	 */
	private final float[] widths = new float[SAMPLES];
	/**
	 * Per-sample packed colours, filled alongside pts.
	 */
	private final int[] colors = new int[SAMPLES];

	PurpleTrail() {
		// The points are allocated once here and then only overwritten with set, so drawing
		// allocates no new points for the ribbons.
		for (int i = 0; i < SAMPLES; i++) pts[i] = new Vector3f();
	}

	// ---- the stretched span, in path distance -----------------------------------------------
	/** The age at which the ball passed path distance {@code d}. */
	private static float passed (PurpleBeats b, double d) {
		// Inverts constant-speed travel: at speed 2 blocks per tick, d = 10 was passed at age 55.
		return 50f + (float) (d / b.strength.speed());
	}

	/** How strongly a point is still glowing: quick to kindle, fading out around half the hang time. */
	private static float lit (float since, float hang) {
		return Ease.ramp(since, 0f, 2f) * (1f - Ease.ramp(since, hang * 0.45f, hang * 0.55f));
	}

	/**
	 * Longitudinal breakup: as a point ages, the tail drops out in cells instead of ending in a flat edge.
	 * Hashed by path distance, so the cells are fixed in space while the tail recedes through them.
	 */
	private static float whole (double d, float since, float hang, long seed) {
		// Below the breakup onset every point stays whole; the breakup then rises to 1 as the
		// point ages.
		float breakup = Ease.ramp(since, hang * 0.3f, hang * 0.45f);
		if (breakup <= 0) return 1f;
		// Cells are 0.7 blocks of path distance long.
		float x = (float) (d / 0.7);
		int cell = (int) Math.floor(x);
		float fr = Ease.smooth(x - cell);
		// Blends one cell's hash value into the next with a smoothed fraction, so the noise has no
		// step at cell borders.
		float noise = SpaceBend.hash(seed, 900 + cell) * (1f - fr) + SpaceBend.hash(seed, 901 + cell) * fr;
		// Cells whose noise beats 0.95·breakup survive. With breakup 0.5, noise 0.6 gives
		// (0.6-0.475)·5+0.5 = 1.125, clamped to 1, while noise 0.3 gives -0.375, clamped to 0.
		return Ease.clamp01((noise - breakup * 0.95f) * 5f + (1f - breakup));
	}

	/**
	 * The span of path distance the tail covers: at most {@code hang} ticks of travel behind the ball.
	 * {@code null} until the throw has actually moved.
	 */
	private static double[] stretch (PurpleBeats b, float age, float hang) {
		double to = b.travelled(age);
		double speed = b.strength.speed();
		// The far end trails the ball by hang ticks of travel and never goes behind the throw
		// start; e.g. speed 1, hang 20, age 80 gives from = 10.
		double from = Math.max(0, (age - 50f - hang) * speed);
		// The near end is capped at hang ticks of travel past from, even when travelled reports
		// more; spans shorter than 0.05 blocks return null.
		return to - from < 0.05 ? null : new double[] { from, Math.min(to, from + hang * speed) };
	}

	// ---- the body ---------------------------------------------------------------------------
	/**
	 * Paint the tail: the body, the discs and the wake.
	 */
	void paint (LimitlessMesh m, LimitlessFrame f, PurpleBeats b, float age, long seed, float calm) {
		float hang = HANG.getF();
		double[] span = stretch(b, age, hang);
		if (span != null) {
			float a = PAINT_ALPHA.getF();
			for (int i = 0; i < SAMPLES; i++) {
				// i/(SAMPLES-1) makes the first and last samples land exactly on the two span
				// ends.
				double d = span[0] + (span[1] - span[0]) * i / (SAMPLES - 1.0);
				float since = age - passed(b, d);
				float k = lit(since, hang) * whole(d, since, hang, seed);
				pts[i].set(f.rel(b.merge, b.fwd, d));
				widths[i] = width(b, d, since, hang);
				colors[i] = LimitlessMesh.rgba(VIO_DEEP, a * k);
			}
			m.ribbon(pts, widths, colors, SAMPLES);
			discs(m, f, b, age, span, hang, seed, VIO_DEEP, DISC_PAINT.getF());
		}

		// The wake is drawn even when there is no span, since its rings live on their own
		// lifetime.
		wake(m, f, b, age, true, calm);
	}

	/**
	 * Light the tail: the body, its strands, the discs down the axis, the wake and the cut line.
	 */
	void light (LimitlessMesh m, LimitlessFrame f, PurpleBeats b, float age, long seed, float calm) {
		float hang = HANG.getF();
		double[] span = stretch(b, age, hang);
		if (span != null) {
			float a = ALPHA.getF();

			// Two passes: a wide violet body, then a thin hot core.
			for (int pass = 0; pass < 2; pass++) {
				for (int i = 0; i < SAMPLES; i++) {
					double d = span[0] + (span[1] - span[0]) * i / (SAMPLES - 1.0);
					float since = age - passed(b, d);
					float k = lit(since, hang) * whole(d, since, hang, seed);
					pts[i].set(f.rel(b.merge, b.fwd, d));
					float w = width(b, d, since, hang);
					// Both passes recompute the same points, since the buffers are shared; only
					// width and colour differ, with the core at 0.22 of the body width.
					widths[i] = pass == 0 ? w * 0.85f : w * 0.22f;
					colors[i] = pass == 0 ? LimitlessMesh.rgba(VIO, a * k) : LimitlessMesh.rgba(VIO_HOT, 0.5f * a * k);
				}
				m.ribbon(pts, widths, colors, SAMPLES);
			}

			strands(m, f, b, age, span, hang, seed, a);
			discs(m, f, b, age, span, hang, seed, VIO, DISC_ALPHA.getF());
		}

		wake(m, f, b, age, false, calm);

		// Where the ball has been.
		b.cutLine(f, m, age, 0.06f, LimitlessMesh.rgba(0xD8B0FF, CUT_ALPHA.getF() / 255f), CUT_LIFE.getF());
	}

	/**
	 * The body's width at a path distance: follows the ball's radius when it passed there, narrowing as
	 * that point ages.
	 */
	private static float width (PurpleBeats b, double d, float since, float hang) {
		// Narrows by up to 45% as the point ages over the hang time.
		return WIDTH.getF() * b.radius(passed(b, d)) * (1f - 0.45f * Ease.ramp(since, 0f, hang));
	}

	/**
	 * Thin twisting strands just inside the body.
	 */
	private void strands (LimitlessMesh m, LimitlessFrame f, PurpleBeats b, float age, double[] span, float hang, long seed, float a) {
		int n = STRANDS.getI();
		// Picks a helper axis that is not nearly parallel to the throw, so the cross product below
		// cannot collapse toward zero.
		Vec3 ref = Math.abs(b.fwd.y) < 0.95 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
		Vec3 u = ref.cross(b.fwd).normalize();
		// u and v are unit vectors perpendicular to fwd and used as the cross-section axes of the
		// tail.
		Vec3 v = b.fwd.cross(u).normalize();
		for (int s = 0; s < n; s++) {
			long ss = seed * 4241L + s;
			// Strands are spaced evenly around the axis, each nudged by up to half a slot.
			float az0 = (s + 0.5f * SpaceBend.hash(ss, 1)) / n * 6.2832f;
			float twist = (SpaceBend.hash(ss, 2) - 0.5f) * 0.08f;   // ±0.04 rad/block — never a knot
			float out = 0.45f + 0.35f * SpaceBend.hash(ss, 3);
			for (int i = 0; i < SAMPLES; i++) {
				double d = span[0] + (span[1] - span[0]) * i / (SAMPLES - 1.0);
				float since = age - passed(b, d);
				// Breakup is hashed with the strand's own key, so strands drop out in different
				// cells from the body and from each other.
				float k = lit(since, hang) * whole(d, since, hang, ss);
				float rad = b.radius(passed(b, d));

				// inside the body's surface, drifting outward as the point ages
				float off = rad * WIDTH.getF() * out * (1f + 0.25f * Ease.ramp(since, 0f, hang));
				// The angle advances with path distance, not time, so a strand's twist stays fixed
				// in space as the tail recedes.
				double az = az0 + twist * d;
				Vec3 p = b.merge.add(b.fwd.scale(d)).add(u.scale(Math.cos(az) * off)).add(v.scale(Math.sin(az) * off));
				pts[i].set(f.rel(p));
				widths[i] = rad * 0.025f;   // 2.5% of the radius: a hairline, never a tube
				colors[i] = LimitlessMesh.rgba(STRAND, a * k);
			}
			m.ribbon(pts, widths, colors, SAMPLES);
		}
	}

	/**
	 * Discs stacked down the axis every {@link #DISC_STEP} blocks, faded out near the camera.
	 */
	private static void discs (LimitlessMesh m, LimitlessFrame f, PurpleBeats b,
			float age, double[] span, float hang, long seed, int rgb, float a) {
		if (a <= 0) return;
		Vector3f normal = new Vector3f((float) b.fwd.x, (float) b.fwd.y, (float) b.fwd.z);
		// Discs start at the first multiple of DISC_STEP at or past span[0], so they stay at fixed
		// path distances instead of sliding with the span; e.g. span[0] = 3.0 gives a first disc
		// at 3.6.
		for (double d = Math.ceil(span[0] / DISC_STEP) * DISC_STEP; d <= span[1]; d += DISC_STEP) {
			float since = age - passed(b, d);
			float k = lit(since, hang) * whole(d, since, hang, seed);

			// Discs too close to the camera fade out.
			Vector3f c = f.rel(b.merge, b.fwd, d);
			// Fades discs in by their distance from the frame origin, between 1.5 and 2.5 blocks.
			float near = Ease.ramp(c.length(), 1.5f, 2.5f);
			float r = width(b, d, since, hang) * 1.1f;
			if (k * near > 0.003f)
				m.ringFlat(c, normal, r * 0.5f, r * 0.5f, 36, LimitlessMesh.rgba(rgb, a * k * near), LimitlessMesh.rgba(rgb, 0), 0);
		}
	}

	/**
	 * The wake: one growing, fading ring per {@link #WAKE_EVERY} ticks of flight, born where the ball was
	 * at that time, until the ball is gone.
	 *
	 * <p>Phase is anchored to the flight start, so it is the same whichever frame asks.
	 */
	private static void wake (LimitlessMesh m, LimitlessFrame f, PurpleBeats b, float age, boolean paint, float calm) {
		float alpha = WAKE_ALPHA.getF() * calm;
		float travel = age - 50f;
		int every = WAKE_EVERY.getI();
		float life = WAKE_LIFE.getF();
		if (alpha <= 0 || travel <= 0) return;

		Vector3f normal = new Vector3f((float) b.fwd.x, (float) b.fwd.y, (float) b.fwd.z);

		// Skips rings already past their life and never makes ring 0, so the first ring is born
		// `every` ticks into flight. With every 7, life 16, travel 30, k runs 2 to 4, and ring 2
		// (u = 1) is skipped.
		int first = Math.max(1, (int) Math.ceil((travel - life) / every));
		for (int k = first; k * every <= travel; k++) {
			float born = 50 + k * every;
			// No new rings once the ball is gone, though earlier ones finish their life.
			if (born > b.gone) break;
			float t = age - born;
			float u = t / life;
			if (u >= 1) continue;

			// Each ring takes the ball's radius and centre at its birth age, so it stays where the
			// ball was.
			float r0w = b.radius(born);
			float r = r0w * (1f + WAKE_GROW.getF() * Ease.out(u, 2f));
			float a = alpha * Ease.ramp(t, 0, 3f) * (1f - u) * (1f - u);
			Vector3f c = f.rel(b.centre(born));
			if (paint) {
				m.ringFlat(c, normal, r, r0w * (0.12f + 0.2f * u), 64, LimitlessMesh.rgba(AIR, 0.45f * a), LimitlessMesh.rgba(AIR, 0), 0);
			} else {
				m.ringFlat(c, normal, r, r0w * (0.1f + 0.18f * u), 64, LimitlessMesh.rgba(VIO, a), LimitlessMesh.rgba(VIO, 0), 0);
				m.ringFlat(c, normal, r, r0w * 0.025f, 64, LimitlessMesh.rgba(VIO_HOT, 0.7f * a), LimitlessMesh.rgba(VIO_HOT, 0), 0);
			}
		}
	}

	// ---- the particle dust in the tail ------------------------------------------------------
	/**
	 * Dust scattered through the older part of the tail body, with only a slow settling motion.
	 */
	void tick (ClientLevel level, PurpleBeats b, int age) {
		float hang = HANG.getF();
		double[] span = stretch(b, age, hang);
		// The dust count scales with the ball; with the default 7, a scale of 0.5 rounds to 4
		// particles.
		int n = Math.round(DUST.getI() * PurpleBallLook.scale(b));
		if (span == null || n <= 0) return;

		Vec3 ref = Math.abs(b.fwd.y) < 0.95 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
		Vec3 u = ref.cross(b.fwd).normalize();
		Vec3 v = b.fwd.cross(u).normalize();
		double speed = b.strength.speed();
		// Dust falls only in the band between 0.3 and 0.9 hang ticks of travel behind the ball,
		// and never past the tail's far end.
		double near = b.travelled(age) - hang * 0.3 * speed, far = Math.max(span[0], b.travelled(age) - hang * 0.9 * speed);
		// Nothing is shed while that band is empty, as early in flight.
		if (near <= far) return;

		for (int i = 0; i < n; i++) {
			double d = far + (near - far) * level.random.nextDouble();
			float rad = b.radius(passed(b, d)) * WIDTH.getF();
			double az = level.random.nextDouble() * Math.PI * 2;
			// The square root spreads points evenly over the disc's area instead of bunching them
			// at the axis.
			double off = rad * Math.sqrt(level.random.nextDouble());
			Vec3 side = u.scale(Math.cos(az)).add(v.scale(Math.sin(az)));
			Vec3 p = b.merge.add(b.fwd.scale(d)).add(side.scale(off));
			int col = DUSK[level.random.nextInt(DUSK.length)];
			Particle part = Minecraft.getInstance().particleEngine.createParticle(Fx.dust(col, 0.8f + 0.6f * level.random.nextFloat()), p.x, p.y, p.z, 0, 0, 0);
			// createParticle can return null, so the speed is set only on a particle that was
			// created.
			if (part != null) {

				// settling: it drifts out and falls slowly instead of flying outward like a shell
				Vec3 vel = side.scale(0.02 + 0.03 * level.random.nextDouble()).add(0, -0.004, 0);
				part.setParticleSpeed(vel.x, vel.y, vel.z);
			}
		}
	}
}
