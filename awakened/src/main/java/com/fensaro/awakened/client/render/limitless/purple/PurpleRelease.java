/*
 * Draws the space effects of the purple throw around the merge point: converging streaks and a
 * tightening ring while the ball gathers, pulse rings while it is held, then a flat release ring
 * and a spherical shock once it is thrown. Every method reads the same PurpleBeats and a
 * frame-relative centre from LimitlessFrame, scales its sizes by PurpleBallLook.scale, and appends
 * geometry to the given LimitlessMesh. The release ring is split between paintRing and lightRing,
 * which share ringU, ringA and ringR so both layers stay in step. All timing is measured against
 * age 50, where the release visuals begin.
 */
package com.fensaro.awakened.client.render.limitless.purple;

import com.fensaro.awakened.client.render.limitless.Ease;
import com.fensaro.awakened.client.render.limitless.LimitlessFrame;
import com.fensaro.awakened.client.render.limitless.LimitlessMesh;
import com.fensaro.awakened.client.render.limitless.SpaceBend;
import com.fensaro.awakened.core.Lab;

import org.joml.Vector3f;

/**
 * Everything the throw does to the space around it: the pull-in streaks that gather to the merge point
 * before release, the pulsing rings while it is held, the release ring and its shock. One job per method;
 * every shape measured from {@link PurpleBeats}.
 */
final class PurpleRelease {

	/**
	 * Prefix shared by every tunable key here, so the release and trail values sit under one
	 * namespace.
	 */
	private static final String K = "limitless.purple.";

	/** Pull-in near the ball, read live. */
	private static final Lab.Value PULL_STREAKS = Lab.CLIENT.def(K + "pull_streaks",  22.0, 0, 60, 1);
	private static final Lab.Value PULL_REACH   = Lab.CLIENT.def(K + "pull_reach",  2.4, 0.5, 6, 0.1);
	private static final Lab.Value PULL_ALPHA   = Lab.CLIENT.def(K + "pull_alpha",  0.75, 0, 1, 0.01);

	/** Pulsing ring before release. */
	private static final Lab.Value PULSE_ALPHA = Lab.CLIENT.def(K + "pulse_alpha",  0.6, 0, 1, 0.01);

	/** Release ring — read live. */
	private static final Lab.Value RING_REACH = Lab.CLIENT.def(K + "ring_reach",  7.0, 1, 16, 0.1);
	private static final Lab.Value RING_LIFE  = Lab.CLIENT.def(K + "ring_life",  14.0, 4, 30, 1);
	private static final Lab.Value RING_ALPHA = Lab.CLIENT.def(K + "ring_alpha",  0.6, 0, 1, 0.01);
	/** Painted release ring — read live. */
	private static final Lab.Value RING_PAINT = Lab.CLIENT.def(K + "ring_paint",  0.42, 0, 1, 0.01);

	/** Central omnidirectional pulse — read live. */
	private static final Lab.Value SHOCK_REACH = Lab.CLIENT.def(K + "shock_reach",  3.6, 0.5, 10, 0.1);
	private static final Lab.Value SHOCK_LIFE  = Lab.CLIENT.def(K + "shock_life", 10.0, 3, 24, 1);
	private static final Lab.Value SHOCK_ALPHA = Lab.CLIENT.def(K + "shock_alpha",  0.4, 0, 1, 0.01);

	private static final int AIR = 0xD8C4FF;
	private static final int VIO = 0x9A50FF;
	private static final int VIO_HOT = 0xE6D6FF;

	/**
	 * Segment count for the flat release rings, shared by the painted and the lit ring so their
	 * outlines match.
	 */
	private static final int SEGS = 80;

	// ---- pull-in near the ball --------------------------------------------------------------
	/**
	 * Glowing streaks gather to the ball's position before it fires. {@code presence} scales the alpha
	 * so a fading-out ball takes the pull with it.
	 */
	void pullIn (LimitlessMesh m, LimitlessFrame f, PurpleBeats b, float age, float motion, float ballR, long seed, float presence) {
		// Once released, the gather is treated as complete, so the streaks stay fully drawn until
		// the fade that starts at age 50 removes them.
		boolean flying = PurpleBeats.released(age);
		// Fully pulled in once thrown; the streaks then fade out right after release.
		float pull = flying ? 1f : Ease.smooth(b.pullIn);
		float gone = Ease.ramp(age, 50f, 3f);
		float alpha = pull * (1f - gone) * PULL_ALPHA.getF() * presence;
		// Nothing is drawn when the streaks would be invisible, which also skips the whole loop
		// after the post-release fade.
		if (alpha <= 0.003f) return;
		float scale = PurpleBallLook.scale(b);
		Vector3f c = f.rel(b.merge);
		float reach = PULL_REACH.getF() * scale;
		int n = PULL_STREAKS.getI();
		Vector3f d = new Vector3f();
		for (int i = 0; i < n; i++) {
			// each streak has a fixed direction on a random sphere, so they converge as they shorten
			long si = seed * 6151L + i;
			// z is a height in -1..1 and az an angle, and sxy = sqrt(1 - z²) puts the direction on
			// the unit sphere; e.g. z = 0.6 gives sxy = 0.8.
			float z = SpaceBend.hash(si, 1) * 2f - 1f, az = SpaceBend.hash(si, 2) * 6.2832f, sxy = (float) Math.sqrt(1f - z * z);
			d.set(sxy * (float) Math.cos(az), z, sxy * (float) Math.sin(az));
			// a looping cycle: far out → in → gone, retimed per streak so they never snap
			float period = 4f + 3f * SpaceBend.hash(si, 3);
			float u = Ease.frac(motion / period + SpaceBend.hash(si, 4));
			// Head distance falls from ballR*1.05 + reach at u = 0 to ballR*1.05 at u = 1,
			// quadratically, so streaks speed up as they arrive.
			float headLen = ballR * 1.05f + reach * (1f - u) * (1f - u);
			float tailLen = headLen + reach * 0.35f * (1f - 0.5f * u);
			// sin(πu) is zero at both ends of the cycle, so the jump of u from 1 back to 0 happens
			// while the streak is invisible.
			float env = (float) Math.sin(Math.PI * u);
			m.streak(new Vector3f(d).mul(tailLen).add(c), new Vector3f(d).mul(headLen).add(c), 0f, 0.03f * scale, LimitlessMesh.rgba(VIO, 0f), LimitlessMesh.rgba(VIO_HOT, alpha * env));
		}
		// and a ring tightening around the point while it gathers
		float rr = ballR + reach * (1f - pull) * 0.9f + 0.1f;
		m.ring(c, rr, 0.06f * scale + ballR * 0.1f, 64, LimitlessMesh.rgba(VIO_HOT, 0.45f * alpha), LimitlessMesh.rgba(VIO, 0f));
		m.disc(c, ballR * 3.2f, 32, LimitlessMesh.rgba(VIO, 0.25f * alpha * PurpleBallLook.nearFade(c, ballR * 3.2f)), 0);
	}

	/**
	 * A pulsing ring on the held ball for each of the first four beats it is held. {@code presence} lets
	 * them fade with the ball.
	 */
	void pulses (LimitlessMesh m, Vector3f c, float r, float held, float presence) {
		// Only held values in (0, 4) draw a ring; each whole beat is one ring and its fraction u
		// is that ring's progress.
		int beats = 4;
		if (held <= 0) return;
		int j = (int) Math.floor(held);
		if (j >= beats) return;
		float u = held - j;
		// For example held 2.5 gives j = 2 and u = 0.5, so amp = 0.75 and the (1-u)² tail leaves a
		// quarter of it.
		float amp = (float) (j + 1) / beats;   // later beats read brighter
		float a = PULSE_ALPHA.getF() * amp * Ease.ramp(u, 0, 0.3f) * (1f - u) * (1f - u) * presence;
		float rr = r * (1.15f + (1.4f + 0.5f * j) * Ease.out(u, 2f));
		m.ring(c, rr, r * (0.06f + 0.12f * u), 64, LimitlessMesh.rgba(VIO_HOT, a), LimitlessMesh.rgba(VIO, 0f));
		m.ring(c, rr * 0.92f, r * (0.2f + 0.2f * u), 48, LimitlessMesh.rgba(VIO, 0.45f * a), 0);
	}

	// ---- the two release rings share one lifetime --------------------------------------------
	private static float ringU (float age) {
		// Progress of the release ring over RING_LIFE ticks from age 50; at the default 14, age 57
		// gives 0.5. Outside [0, 1) it returns -1, which callers test as "not visible".
		float u = (age - 50f) / RING_LIFE.getF();
		return u < 0 || u >= 1 ? -1 : u;
	}

	private static float ringA (float age, float u) {
		// Fades in right at age 50, then decays as (1-u)^1.6 to zero at the end of the lifetime.
		return Ease.ramp(age, 50f, 2f) * (float) Math.pow(1f - u, 1.6f);
	}

	private static float ringR (float u, float scale) {
		// Starts at 0.4 blocks so the ring is never a point, then grows toward 0.4 +
		// RING_REACH·scale.
		return 0.4f + RING_REACH.getF() * scale * Ease.out(u, 3.5f);
	}

	// ---- the painted ring ---------------------------------------------------------------------
	/**
	 * Painted ring around the merge point, facing the throw. Same lifetime and reach as the light ring.
	 */
	void paintRing (LimitlessMesh m, LimitlessFrame f, PurpleBeats b, float age) {
		float scale = PurpleBallLook.scale(b);
		float u = ringU(age);
		if (u < 0) return;
		float a = RING_PAINT.getF() * ringA(age, u);
		// The ring lies in the plane perpendicular to the throw direction.
		Vector3f normal = new Vector3f((float) b.fwd.x, (float) b.fwd.y, (float) b.fwd.z);
		float r = ringR(u, scale);
		m.ringFlat(f.rel(b.merge), normal, r, (0.15f + 0.7f * u) * scale, SEGS, LimitlessMesh.rgba(AIR, a), LimitlessMesh.rgba(AIR, 0f), 0);
	}

	// ---- the light ring -----------------------------------------------------------------------
	/**
	 * The lit release ring facing the throw, plus the central omnidirectional pulse. Same lifetime and
	 * reach as the paint ring.
	 */
	void lightRing (LimitlessMesh m, LimitlessFrame f, PurpleBeats b, float age) {
		float scale = PurpleBallLook.scale(b);
		Vector3f c = f.rel(b.merge);
		float u = ringU(age);
		if (u >= 0) {
			float a = RING_ALPHA.getF() * ringA(age, u);
			Vector3f normal = new Vector3f((float) b.fwd.x, (float) b.fwd.y, (float) b.fwd.z);
			float r = ringR(u, scale);
			m.ringFlat(c, normal, r, (0.08f + 0.3f * u) * scale, SEGS, LimitlessMesh.rgba(VIO, a), LimitlessMesh.rgba(VIO, 0f), 0);
			m.ringFlat(c, normal, r, 0.04f * scale, SEGS, LimitlessMesh.rgba(VIO_HOT, 0.8f * a), LimitlessMesh.rgba(VIO_HOT, 0f), 0);
		}
		// The shock runs on its own SHOCK_LIFE clock from the same age 50, independent of the
		// ring's lifetime; at the default 10 it lasts until age 60.
		float t = age - 50f, us = t / SHOCK_LIFE.getF();
		if (us >= 0 && us < 1) {
			float a = SHOCK_ALPHA.getF() * Ease.ramp(t, 0, 2f) * (1f - us) * (1f - us);
			float r = 0.4f + SHOCK_REACH.getF() * scale * Ease.out(us, 2f);
			// Each vertex's alpha is scaled by (1 - max(0, facing))^2.5: zero where facing reaches
			// 1 and full where facing is zero or negative.
			m.sphere(c, r, 14, 36, (n, facing) -> LimitlessMesh.rgba(VIO_HOT, a * (float) Math.pow(1f - Math.max(0, facing), 2.5)));
		}
	}
}
