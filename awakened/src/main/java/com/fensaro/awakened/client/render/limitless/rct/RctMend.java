/*
 * Draws a healing effect for one RctCue into the LIGHT layer of a LimitlessFrame. draw clamps the
 * cue's presence and picks how high the effect climbs. Then rings, motes and, outside own view,
 * the chest glow all append to one shared mesh before the layer is closed. Every alpha is
 * multiplied by presence, and every moving part is a pure function of age and the cue's seed, so
 * nothing is stored between frames.
 */
package com.fensaro.awakened.client.render.limitless.rct;

import com.fensaro.awakened.client.render.FxLayer;
import com.fensaro.awakened.client.render.limitless.Ease;
import com.fensaro.awakened.client.render.limitless.LimitlessComfort;
import com.fensaro.awakened.client.render.limitless.LimitlessFrame;
import com.fensaro.awakened.client.render.limitless.LimitlessLook;
import com.fensaro.awakened.client.render.limitless.LimitlessMesh;
import com.fensaro.awakened.client.render.limitless.SpaceBend;
import com.fensaro.awakened.core.Lab;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// The Limitless Reverse-Cursed-Technique look — a gentle mend on whoever it is pouring through, in three layers: rings climbing the body, drifting
// sparks around it, and a breathing glow at the chest only when it isn't your own view.

public final class RctMend implements LimitlessLook<RctCue> {

	/**
	 * Prefix for every Lab key defined below.
	 */
	private static final String K = "limitless.rct.";

	// --- energy rings --------------------------------------------------------------------------------------------------------------------------
	private static final Lab.Value RINGS = Lab.CLIENT.def(K + "rings", 2, 0, 4, 1);
	private static final Lab.Value RING_PERIOD = Lab.CLIENT.def(K + "ring_period", 34, 10, 120, 1);
	private static final Lab.Value RING_ALPHA = Lab.CLIENT.def(K + "ring_alpha", 110, 0, 255, 1);
	private static final Lab.Value RING_WIDTH = Lab.CLIENT.def(K + "ring_width", 0.035, 0.005, 0.2, 0.005);
	private static final Lab.Value RING_RADIUS = Lab.CLIENT.def(K + "ring_radius", 0.55, 0.2, 1.2, 0.01);

	// --- drifting sparkles ---------------------------------------------------------------------------------------------------------------------
	private static final Lab.Value MOTES = Lab.CLIENT.def(K + "motes", 10, 0, 40, 1);
	private static final Lab.Value MOTE_PERIOD = Lab.CLIENT.def(K + "mote_period", 40, 10, 120, 1);
	private static final Lab.Value MOTE_SIZE = Lab.CLIENT.def(K + "mote_size", 0.035, 0.005, 0.15, 0.005);
	private static final Lab.Value MOTE_ALPHA = Lab.CLIENT.def(K + "mote_alpha", 170, 0, 255, 1);

	// --- chest glow (3rd-person only) ----------------------------------------------------------------------------------------------------------
	private static final Lab.Value GLOW_ALPHA = Lab.CLIENT.def(K + "glow_alpha", 60, 0, 255, 1);
	private static final Lab.Value GLOW_SIZE = Lab.CLIENT.def(K + "glow_size", 0.32, 0.05, 1.0, 0.01);
	private static final Lab.Value GLOW_PERIOD = Lab.CLIENT.def(K + "glow_period", 40, 10, 120, 1);

	// pale palette, lifted toward near-white
	private static final int PALE = 0xE8F6FF;
	private static final int SOFT = 0x9ED6FF;
	private static final int CORE = 0xFFFFFF;

	// how high up the body first-person rings and motes rise, as a share of height
	private static final float OWN_TOP = 0.55F;
	// every ring stands on the same flat normal, so one shared UP serves them all
	private static final Vector3f UP = new Vector3f(0, 1, 0);

	@Override
	public void draw(LimitlessFrame f, RctCue cue, float age) {
		// Presence goes through Ease.clamp01 before any use; at zero or below the method returns
		// before begin, so no begin/end pair is left open.
		float presence = Ease.clamp01(cue.presence());
		if (presence <= 0F) return;

		Vec3 feet = cue.feet();
		float h = cue.height();
		// Top of the climb is 55% of height in own view and 95% otherwise; for a body 1.8 tall
		// that is 0.99 versus 1.71 above the feet.
		float top = h * (cue.ownView() ? OWN_TOP : 0.95F);
		// Rings, motes and glow all write into this one mesh, so end must come after the last of
		// them.
		LimitlessMesh m = f.begin(FxLayer.LIGHT);

		rings(f, m, feet, h, top, age, presence);
		motes(f, m, feet, h, top, age, presence, cue.seed());
		if (!cue.ownView()) glow(f, m, feet, h, age, presence);

		f.end(FxLayer.LIGHT);
	}

	/** Rings rising through the body on a staggered loop, brightest mid-climb. */
	private static void rings(LimitlessFrame f, LimitlessMesh m, Vec3 feet, float h, float top, float age, float presence) {
		int n = RINGS.getI();
		float period = RING_PERIOD.getF();
		float radius = RING_RADIUS.getF(), half = RING_WIDTH.getF();
		// Rings start 8% up the body; alpha turns the 0..255 setting into a fraction scaled by
		// presence, e.g. 110/255 at full presence is about 0.43.
		float alpha = RING_ALPHA.getF() / 255F * presence, bottom = h * 0.08F;
		for (int i = 0; i < n; i++) {
			// Ring i is offset by i/n of a loop, so with two rings one is half a climb behind the
			// other; when n is 0 the loop never runs, so i/n never divides by zero.
			float t = Ease.frac(age / period + (float) i / n); // staggered time
			// sin(πt) is 0 at both ends of the climb and 1 halfway, so each ring fades in and out
			// instead of popping.
			float env = (float) Math.sin(Math.PI * t); // bright in the middle of the climb
			Vec3 at = feet.add(0, bottom + (top - bottom) * t, 0);
			// narrows a touch as it climbs, so the band reads as moving up a funnel
			m.ringFlat(f.rel(at), UP, radius * (1F - 0.22F * t), half, 40, LimitlessMesh.rgba(PALE, alpha * env),
					LimitlessMesh.rgba(SOFT, 0F), 0F);
		}
	}

	/** Drifting sparkles — each rising on its own loop and swirling a little, seeded so they sit still across redraws. */
	private static void motes(LimitlessFrame f, LimitlessMesh m, Vec3 feet, float h, float top, float age, float presence, long seed) {
		int n = MOTES.getI();
		float period = MOTE_PERIOD.getF();
		float size = MOTE_SIZE.getF(), alpha = MOTE_ALPHA.getF() / 255F * presence;
		float bottom = h * 0.1F;
		for (int i = 0; i < n; i++) {
			// Two menders whose seeds differ by one get stream keys 977 apart, so their sparkles
			// only share hashes past index 977.
			long si = seed * 977L + i; // per-mender, per-sparkle stream
			// With a hash of 0.5 a 40-tick period stays 40; other hashes stretch or shrink it per
			// sparkle, so the loops slide out of step over time.
			float p = period * (0.8F + 0.4F * SpaceBend.hash(si, 1)); // per-sparkle period drifts the loops apart
			float tau = Ease.frac((age + SpaceBend.hash(si, 2) * p) / p); // seeded phase stagger
			float env = (float) Math.sin(Math.PI * tau); // bright mid-rise, gone at the ends
			// The slow turn adds 0.01 radians per unit of age, so the whole swirl goes once around
			// in about 628 age units.
			double ang = SpaceBend.hash(si, 3) * Math.PI * 2 + age * 0.01; // base angle + a slow turn
			// At the top of the rise the radius is 60% of its start; a hash of 0.5 starts it at
			// 0.41 and ends it near 0.25.
			double r = (0.32 + 0.18 * SpaceBend.hash(si, 4)) * (1 - 0.4 * tau); // pulls inward as it rises
			Vec3 at = feet.add(Math.cos(ang) * r, bottom + (top - bottom) * tau, Math.sin(ang) * r);
			Vector3f rel = f.rel(at);

			// Halo is 2.5 times the core's size at a quarter of its alpha, and it is drawn before
			// the core.
			m.disc(rel, size * 2.5F, 8, LimitlessMesh.rgba(SOFT, 0.25F * alpha * env), LimitlessMesh.rgba(SOFT, 0F)); // faint halo
			m.disc(rel, size, 8, LimitlessMesh.rgba(CORE, alpha * env), LimitlessMesh.rgba(PALE, 0F)); // bright core
		}
	}

	/** One breathing glow at the chest, skipped in first-person, where it would swallow the view. */
	private static void glow(LimitlessFrame f, LimitlessMesh m, Vec3 feet, float h, float age, float presence) {
		// Size swells by up to ±12% over GLOW_PERIOD, multiplied by LimitlessComfort.distortion,
		// so a distortion of 0 leaves the glow a steady size.
		float breath = 1F + 0.12F * (float) Math.sin(age * Math.PI * 2D / GLOW_PERIOD.getF()) * LimitlessComfort.distortion(f.mc);
		// Chest point is 62% of body height above the feet, in camera-relative space.
		Vector3f chest = f.rel(feet.add(0, h * 0.62, 0));
		float d = chest.length();
		// Scaling by 1 − min(0.25, d/2)/d shortens the vector by min(0.25, d/2): at d = 4 it moves
		// 0.25 nearer (factor 0.9375), at d = 0.3 it moves 0.15, halfway; the 1e-3 guard keeps the
		// division off a near-zero length.
		if (d > 1.0e-3F) chest.mul(1F - Math.min(0.25F, d * 0.5F) / d); // pull it a little toward the camera, in front of the body

		float a = GLOW_ALPHA.getF() / 255F * presence;
		m.disc(chest, GLOW_SIZE.getF() * breath, 20, LimitlessMesh.rgba(PALE, a), LimitlessMesh.rgba(SOFT, 0F));
	}

}
