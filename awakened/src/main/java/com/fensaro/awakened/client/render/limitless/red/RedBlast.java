/*
 * Builds the RED spell's visuals from a RedCue. Shot turns the cue, the camera and the age into
 * shared camera-relative geometry and timing, and the static helpers only read it. streak and glow
 * draw straight into a LimitlessMesh, while rubble and dustRing queue pieces into a reusable
 * Painter that later draws them farthest first. groundBits instead spawns real level particles,
 * and only on the two ticks after the burst. Everything random comes from hashing the cue's seed
 * with a per-piece index, so the same cue and age give the same picture in every frame.
 */
package com.fensaro.awakened.client.render.limitless.red;

import com.fensaro.awakened.client.render.limitless.Ease;
import com.fensaro.awakened.client.render.limitless.LimitlessFrame;
import com.fensaro.awakened.client.render.limitless.LimitlessMesh;
import com.fensaro.awakened.client.render.limitless.LimitlessShapes;
import com.fensaro.awakened.core.Lab;

import java.util.Arrays;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

// The RED FX toolkit. Every effect is built from a RedCue through the common LimitlessFrame; no per-burst state is kept, so a seeded spell
// re-renders identically in any frame.
public final class RedBlast {
	/**
	 * Holds static helpers only; never instantiated.
	 */
	private RedBlast() {
	}

	private static final String K = "limitless.red.";

	// shape
	public static final Lab.Value STREAK_W = Lab.CLIENT.def(K + "streak_width", 0.045, 0.005, 0.3, 0.005);
	/**
	 * Decay constant in ticks for the streak: at 1.4, a point the orb passed 1.4 ticks ago glows
	 * at 1/e, about 37%.
	 */
	public static final Lab.Value STREAK_FADE = Lab.CLIENT.def(K + "streak_fade", 1.4, 0.2, 8, 0.1);

	// released block rubble
	public static final Lab.Value GRAVITY = Lab.CLIENT.def(K + "gravity", 0.05, 0.005, 0.2, 0.005);

	// ground particles
	public static final Lab.Value BITS = Lab.CLIENT.def(K + "bits", 0, 0, 150, 1);

	/** how many blocks the burst may sit above the floor and still count as grounded. */
	public static final float GROUND_REACH = 4F;

	// shared constants and colours
	static final float TWO_PI = 6.2831855F;
	/**
	 * Base dust colour, blended toward the floor's colour in dustRing; DUST_SHADE is the puffs'
	 * outer colour.
	 */
	static final int DUST = 0xB9A88C;
	static final int DUST_SHADE = 0x6E604C;
	/**
	 * Chunk colours picked by piece index; RUBBLE[0] also stands in for the floor colour when the
	 * block under the burst is air.
	 */
	static final int[] RUBBLE = { 0x6B4E35, 0x7C7A80, 0x5E5C62, 0x83603E, 0x4A3A2A }; // generic stone

	/** the extra ground material for the {@link #groundBits} particles. */
	private static final BlockState DIRT = Blocks.DIRT.defaultBlockState();

	/**
	 * one shot's derived geometry and clock — built once from a {@link RedCue} and shared by every piece, so each references the same facts instead of
	 * deriving them. A shot flies {@link #p}{@code ->}{@link #burst} along {@link #fwd} once the charge is over. Positions are camera-relative.
	 */
	public static final class Shot {
		/** fire point (camera-relative) and the normalised shot direction. */
		public final Vector3f p, fwd;

		/** camera-relative burst/blast point. */
		public final Vector3f burst;

		/** orb's live head position, camera-relative. */
		public final Vector3f orbAt;

		/** Ticks of flight from the end of the charge to the burst, at least 1. */
		public final float flight;
		/**
		 * Ticks since the charge ended (age − 14), negative while charging; the streak and orb
		 * head are driven by it.
		 */
		public final float b;

		/** Time since burst (negative during flight). */
		public final float tb;
		/** Distance from the fire point to the burst point. */
		public final float dist;
		/** wall-clock age. */
		public final float age;
		/**
		 * speed is dist/flight in blocks per tick; head is how far the orb has travelled, speed·b
		 * clamped to 0..dist.
		 */
		public final float speed, head;
		/** the build-up swell, 0→1 over the charge. */
		public final float grow;
		/** build-up ramp over the last ticks of the charge. */
		public final float pre;
		/** leading-orb visibility across the flight, 0→1 after launch. */
		public final float fly;
		/** Y of the floor directly under the burst (camera-relative). */
		public final float floorY;
		/** orb visibility: {@link #grow} through the flight, then gone as the blast takes over. */
		public final float orbVis;
		/** seed: the cue's per-cast identity. */
		public final long seed;
		/**
		 * Map colour of the floor block, used to tint floor-coloured rubble and dust.
		 */
		public final int floorRgb;
		/** how lit the floor under the burst is, 0.22..1. */
		public final float lit;

		/**
		 * Does all derivation up front, including two level lookups, so the helpers below only
		 * read its fields.
		 */
		public Shot(LimitlessFrame f, RedCue c, float age) {
			this.age = age;
			this.seed = c.seed();
			this.p = f.rel(c.fireFrom());
			Vec3 fw = c.fwd();
			this.fwd = new Vector3f((float) fw.x, (float) fw.y, (float) fw.z).normalize();
			Vec3 wb = c.burstPoint();
			this.burst = f.rel(wb);
			final float charge = 14F;
			// e.g. a burstTick of 24 gives a 10-tick flight; with a dist of 20 that is 2 blocks
			// per tick.
			this.flight = Math.max(1, c.burstTick() - 14); // travel time after the charge, clamped to ≥1 so the speed never divides by 0
			this.dist = new Vector3f(burst).sub(p).length();
			this.speed = this.dist / this.flight;
			// With flight 10, age 20 gives b = 6 and tb = −4, meaning four ticks before impact.
			this.b = age - charge;
			this.tb = b - this.flight;
			// The cue's floorY is world Y; subtracting the camera's Y puts it in the same
			// camera-relative frame as burst.
			this.floorY = (float) (c.floorY() - f.cam.y);

			// grow is fed age/11, so its input reaches 1 three ticks before the charge ends.
			this.grow = Ease.smooth(age / (charge - 3));
			this.pre = Ease.ramp(age, charge - 5, 5);
			// fly visibility across the flight (the ramp keeps it 0 during the swell until launch)
			this.fly = b < 0 ? 0 : Ease.ramp(b, 0, 1);
			// orb disappears to make way for the blast: present through the swell + flight, gone by impact.
			this.orbVis = grow * (1 - Ease.ramp(tb, -0.4F, 1));

			// clamp the travelling head to the real path so the orb visibly holds still against a wall / a short hit.
			this.head = Math.max(0, Math.min(dist, speed * b));
			// orbAt is p + fwd·head, so once speed·b passes dist the orb stays at the burst point.
			this.orbAt = new Vector3f(fwd).mul(head);
			orbAt.add(p);

			// floor light and colour under the burst
			Vec3 ground = new Vec3(wb.x, c.floorY(), wb.z);
			// Block light runs 0..15, so lit spans 0.22 in darkness to 1.0 at full light; it
			// samples the cell half a block above the floor rather than the floor block.
			this.lit = 0.22F + 0.78F * f.level.getMaxLocalRawBrightness(BlockPos.containing(ground.add(0, 0.5, 0))) / 15F;
			BlockState st = f.level.getBlockState(BlockPos.containing(ground.x, ground.y - 0.5, ground.z));
			// The block half a block below floorY is the floor itself; an air floor falls back to
			// RUBBLE[0].
			this.floorRgb = st.isAir() ? RUBBLE[0] : st.getMapColor(f.level, BlockPos.containing(ground.x, ground.y - 0.5, ground.z)).col;
		}

		/** the ground patch under the burst point, camera-relative, for radial debris to stand on. */
		public Vector3f ground() {
			// Directly below burst at floor height; a new vector each call, so callers may change
			// it freely.
			return new Vector3f(burst.x, floorY, burst.z);
		}

		/** burst height above that floor (>0 = the hit is in the air). */
		public float height() {
			// Clamped at 0, so a burst below the computed floor still reads as on the ground.
			return Math.max(0, burst.y - floorY);
		}

		/** whether the burst is within {@link #GROUND_REACH} of the floor. */
		public boolean grounded() {
			// e.g. a burst 3 blocks up is grounded, one 5 blocks up is not.
			return height() <= GROUND_REACH;
		}

		/** Scales an RGB colour by {@link #lit}, returned as a 24-bit RGB (top byte clear). */
		public int litRgb(int rgb) {
			// Each channel is multiplied by lit and rounded, e.g. 0x808080 at lit 0.5 becomes
			// 0x404040; the mask drops the 255 alpha.
			return LimitlessMesh.argb(255, Math.round((rgb >> 16 & 255) * lit), Math.round((rgb >> 8 & 255) * lit), Math.round((rgb & 255) * lit)) & 0xFFFFFF;
		}

		/** the shot's glowing leading orb at its live head position. */
		public void orb(LimitlessMesh m, boolean body, float vis) {
			// Hands the precomputed head position, clocks and seed to RedOrb.orb, so the orb sits
			// exactly at the streak's tip.
			RedOrb.orb(m, body, orbAt, fwd, age, grow, pre, fly, vis, seed);
		}
	}

	/** the trailing comet streak — the orb's line drawn behind it (body pass = tapered red ribbon with a hot core; other pass = faint red cable). */
	public static void streak(LimitlessMesh m, boolean body, Shot sh) {
		// Nothing before launch (b < 0) or while the head is within 0.05 of the fire point.
		if (sh.b < 0 || sh.head <= 0.05f) return;
		float w = STREAK_W.getF(), fade = STREAK_FADE.getF();
		float vis = 1 - Ease.ramp(sh.tb, 0.5F, 3); // dissipate after impact
		if (vis <= 0.01f) return;
		// 14 samples from the fire point (t = 0) to the head (t = 1); the arrays serve both
		// passes, each pass overwriting them before its own ribbon call.
		final int n = 14;
		Vector3f[] pts = new Vector3f[n];
		float[] wd = new float[n];
		int[] col = new int[n];

		// A body call draws the outer ribbon first and the hot core second; any other call draws
		// only the cable.
		for (int pass = 0, passes = body ? 2 : 1; pass < passes; pass++) {
			for (int i = 0; i < n; i++) {
				float t = (float) i / (n - 1);
				float x = sh.head * t; // 0 = fire point, growing toward the orb head
				// e.g. speed 2, b = 5 and x = 4 give since = 3, so life is about exp(−3/1.4) ≈
				// 0.12; the 0.01 floor on speed guards a zero-length shot.
				float since = Math.max(0, sh.b - x / Math.max(0.01f, sh.speed)); // time since the orb was at x
				float life = (float) Math.exp(-since / fade) * vis * Ease.ramp(x, 0, 0.4F); // fade by age, taper in at the fire point
				// Width factor grows quadratically from 0.25 at the fire point to 1.0 at the head.
				float near = 0.25f + 0.75f * t * t; // thicker toward the orb
				pts[i] = new Vector3f(sh.fwd).mul(x);
				pts[i].add(sh.p);
				if (!body) {
					// cable: a faint red line so the cast vector reads on its own.
					wd[i] = w * 3F * near;
					col[i] = LimitlessMesh.rgba(0xFF1406, 0.5F * life);
				} else if (pass == 0) {
					// volumetric body: an outer glow ribbon
					wd[i] = w * near;
					col[i] = LimitlessMesh.rgba(RedOrb.rgb(0x560008, 0xD0061C, life), 0.95F * life);
				} else {
					// inner hot core
					wd[i] = w * 0.35F * near;
					// Core alpha is also scaled by t, so the white core vanishes toward the fire
					// point and is full only at the orb.
					col[i] = LimitlessMesh.rgba(0xFFEDE2, 0.95F * life * t);
				}
			}
			m.ribbon(pts, wd, col, n);
		}
	}

	/**
	 * a coloured burst of light at a point, shaped by an envelope over {@code tb}. Drawn on whichever pass is asked for
	 * (body = layered red flash with a hot core, otherwise a single faint red glow with a small bright disc).
	 */
	public static void glow(LimitlessMesh m, boolean body, Vector3f c, float tb, float r, float rise, float end, float strength, long seed, float age) {
		// The envelope is read at tb + 0.30, so its input crosses 0 at tb = −0.30, slightly before
		// impact.
		float a = strength * Ease.envelope(tb + 0.30F, rise, end, end * 0.65F);
		if (a <= 0.01f) return;
		if (body) {
			// Body: a wide dark-red layer at 55% of r, then a smaller bright layer at 30% with
			// seed + 1, so the two layers hash differently.
			RedOrb.glow(m, c, r * 0.55F, 0xD0061C, 0x560008, 0.75F * a, 1.6F, 0.10F, seed, age);
			RedOrb.glow(m, c, r * 0.30F, 0xFFEDE2, 0xFF3A10, 0.95F * a, 1.0F, 0.12F, seed + 1, age);
		} else {
			// The other pass uses one full-radius faint glow plus a bright disc a quarter of r
			// wide.
			RedOrb.glow(m, c, r, 0xFF1406, 0xFF1406, 0.40F * a, 2.0F, 0.08F, seed, age);
			m.disc(c, r * 0.25f, 16, LimitlessMesh.rgba(0xFFB896, 0.6F * a), LimitlessMesh.rgba(0xFF1406, 0.0f));
		}
	}

	/**
	 * builds a {@link Painter} — create one per origin and keep its working buffers, so a whole cloud of pieces is built and drawn without allocating per
	 * frame.
	 */
	public static Painter painter() {
		return new Painter();
	}

	/** collects, sorts and draws a pile of puff sprites and chunk cuboids in one depth-ordered pass; reuse one per origin. */
	public static final class Painter {
		/**
		 * Fixed capacity: puff and chunk silently ignore anything past 400 until clear is called.
		 */
		private static final int MAX = 400; // capacity of the painter's queue
		private final Vector3f[] pos = new Vector3f[MAX];
		private final float[] size = new float[MAX];
		private final float[] alpha = new float[MAX];
		private final float[] spin = new float[MAX];
		private final int[] in = new int[MAX];
		private final int[] out = new int[MAX];
		private final boolean[] chunk = new boolean[MAX];
		private final long[] seeds = new long[MAX];
		// reused every draw for the depth-order sort, so it's built once here rather than allocated per frame
		private final Integer[] order = new Integer[MAX];
		private final Quaternionf rot = new Quaternionf();
		private int n;

		private Painter() {
			// Every slot owns its vector up front; puff and chunk copy into it, so callers can
			// reuse one scratch vector per call, as rubble and dustRing do.
			for (int i = 0; i < MAX; i++)
				pos[i] = new Vector3f();
		}

		public void clear() {
			// Only resets the count; draw never does, so a Painter reused across frames needs
			// clear before the next frame's pieces are queued.
			n = 0;
		}

		/** queues a soft glow puff; silently dropped past {@link #MAX} or when too faint or too small. */
		public void puff(Vector3f c, float r, int rgbIn, int rgbOut, float a, long seed) {
			if (n >= MAX || a <= 0.01f || r <= 0.01f) return;
			pos[n].set(c);
			size[n] = r;
			alpha[n] = a;
			in[n] = rgbIn;
			out[n] = rgbOut;
			// Puffs leave spin untouched and chunks leave alpha and out untouched; draw only reads
			// the fields of the matching kind.
			chunk[n] = false;
			seeds[n] = seed;
			n++;
		}

		/** queues a spinning debris cuboid with edge length {@code s}, turned by {@code turn}. */
		public void chunk(Vector3f c, float s, float turn, int rgb, long seed) {
			if (n >= MAX || s <= 0.01f) return;
			pos[n].set(c);
			size[n] = s;
			spin[n] = turn;
			in[n] = rgb;
			chunk[n] = true;
			seeds[n] = seed;
			n++;
		}

		/** draws all queued pieces, farthest to nearest. */
		public void draw(LimitlessMesh m, float age) {
			for (int i = 0; i < n; i++)
				order[i] = i;
			// Sorts indices by squared distance from the camera-relative origin, largest first, so
			// farther pieces are emitted before nearer ones.
			Arrays.sort(order, 0, n, (x, y) -> Float.compare(pos[y].lengthSquared(), pos[x].lengthSquared()));
			for (int k = 0; k < n; k++) {
				int i = order[k];
				if (chunk[i]) {
					float t = spin[i];
					// Start angles come from seed hashes 3 and 4 and spin rates from hashes 1 and
					// 2, all scaled by the stored turn, so the same turn always gives the same
					// pose.
					rot.identity().rotateXYZ(t * (0.6f + RedOrb.h(seeds[i], 1)) + TWO_PI * RedOrb.h(seeds[i], 4), t * (0.4f + RedOrb.h(seeds[i], 2)),
							TWO_PI * RedOrb.h(seeds[i], 3) + t * 0.3f);
					// Chunks are drawn fully opaque and read only the in colour.
					LimitlessShapes.chunk(m, pos[i], size[i], rot, seeds[i], LimitlessMesh.rgba(in[i], 1f));
				} else
					RedOrb.glow(m, pos[i], size[i], in[i], out[i], alpha[i], 0.55F, 0.28F, seeds[i], age);
			}
		}
	}

	/**
	 * a pile of cuboid chunks flung radially outward from the ground under the burst: each arcs under {@link #GRAVITY} until it lands, then skids to a
	 * stop. Blasts higher above the floor throw weaker. {@code floorShare} of the pieces are coloured like the floor block, the rest a generic stone mix;
	 * each is seeded ({@link Shot#seed}{@code * 53 + j + salt}).
	 */
	public static void rubble(Painter out, Shot sh, int n, float speed, float size, float floorShare, long salt) {
		// Nothing before impact or for n ≤ 0.
		if (sh.tb < 0 || n <= 0) return;
		float g = GRAVITY.getF();
		// e.g. a burst on the floor throws at full force, one 4 blocks up at 1/1.6 = 0.625.
		float force = 1f / (1f + 0.15f * sh.height()); // weaker throw the higher the blast is above the floor
		Vector3f gnd = sh.ground();
		Vector3f c = new Vector3f();
		float fade = 1 - Ease.ramp(sh.tb, 34, 8); // shrinks away late
		for (int j = 0; j < n; j++) {
			// Different salts give independent piles from the same shot, since each shifts every
			// piece's seed.
			long sj = sh.seed * 53 + j + salt;
			float a = TWO_PI * (j + 0.8F * RedOrb.h(sj, 1)) / n; // spread the spawn angles, jitter breaks the too-even ring
			float dx = (float) Math.cos(a), dz = (float) Math.sin(a); // the outward direction all motion follows
			float d0 = 0.15F + 0.9F * RedOrb.h(sj, 2); // radial spawn offset
			// A piece spawned at d0 = 1 appears 0.25 ticks after one spawned at 0.
			float t = sh.tb - 0.25F * d0; // pieces further out spawn a little later
			// Skipped pieces still use up their index, so every piece keeps the same seed and
			// angle whether or not earlier ones have spawned.
			if (t < 0) continue; // not yet spawned
			float vh = speed * force * (0.35F + 0.65F * RedOrb.h(sj, 3)); // horizontal speed, damped overall and varied per piece
			float vu = (0.2F + 0.4F * RedOrb.h(sj, 4)) * force; // upward kick, a little varied per piece
			float s = size * (0.35F + 0.65F * RedOrb.h(sj, 5) * RedOrb.h(sj, 6) + 0.2F * RedOrb.h(sj, 7)); // rolled size
			float y0 = 0.1F; // small offset above the floor, the same for every piece
			// Positive root of y0 + vu·t − g·t²/2 = 0; with vu 0.4 and g 0.05 that is (0.4 +
			// √0.17)/0.05 ≈ 16.2 ticks.
			float land = (vu + (float) Math.sqrt(vu * vu + 2 * g * y0)) / g; // airtime to land on the floor
			float x, y, turn;
			if (t < land) {
				// flight phase: constant horizontal velocity, gravity pulls it down to the floor
				x = d0 + vh * t;
				y = y0 + vu * t - 0.5f * g * t * t;
				turn = t * (0.35F + 0.4F * RedOrb.h(sj, 8)); // tumble at a constant rate in flight
			} else {
				// landed: slide out with friction and come to rest
				float skid = 1 - (float) Math.exp(-(t - land) / 2.5F);
				x = d0 + vh * land + vh * 2.5F * 0.45F * skid;
				y = 0;
				turn = land * (0.35F + 0.4F * RedOrb.h(sj, 8)) + 0.8F * skid; // keeps tumbling a bit while sliding, then stops as it comes to rest
			}
			// centre rides the floor + part of the cube's size; max(y, 0) keeps a piece from poking through.
			c.set(gnd.x + dx * x, gnd.y + Math.max(y, 0) + s * 0.32F, gnd.z + dz * x);
			// colour: a darkened shade of the floor's own block, or a generic stone — by the floorShare mix.
			int rgb = RedOrb.h(sj, 9) < floorShare ? darker(sh.floorRgb, 0.6F + 0.25F * RedOrb.h(sj, 10)) : RUBBLE[j % RUBBLE.length];
			// Size shrinks by fade late on, and the colour is scaled by the floor light.
			out.chunk(c, s * fade, turn, sh.litRgb(rgb), sj);
		}
	}

	/**
	 * a ring of dust puffs kicked up along the floor and blown out from the blast: each piece rides an advancing front that eases out over
	 * {@code time} to {@code reach}, grows toward {@code wall}, holds a while and fades. Seeded ({@link Shot#seed}{@code * 61 + j + salt}) so it holds
	 * still across redraws.
	 */
	public static void dustRing(Painter out, Shot sh, int n, float reach, float time, float wall, float alpha, long salt) {
		// Nothing before impact or for n ≤ 0.
		if (sh.tb < 0 || n <= 0) return;
		Vector3f gnd = sh.ground();
		Vector3f c = new Vector3f();

		// colour parts
		int dustRgb = sh.litRgb(RedOrb.rgb(DUST, sh.floorRgb, 0.25f));
		// Both colours are worked out once per call and shared by every puff; only the strength k
		// differs per piece.
		int shadeRgb = sh.litRgb(DUST_SHADE);

		for (int j = 0; j < n; j++) {
			long sj = sh.seed * 61 + j + salt;
			float t = sh.tb - 0.6f * RedOrb.h(sj, 1); // per-piece head start → a rolling surge, not a wall of new puffs

			if (t < 0) continue; // not yet born

			float a = TWO_PI * (j + 0.7f * RedOrb.h(sj, 2)) / n; // spread the ring, jittered
			float row = RedOrb.h(sj, 3);
			// The eased surge is scaled by 0.78 + 0.22·row, plus a linear 0.012 per tick on top.
			float front = reach * Ease.out(t / time, 3f) * (0.78f + 0.22f * row) + 0.012f * t; // eased surge + a slow creep
			// Puff radius is a share of wall that eases up over about three ticks (t/3), then
			// grows by 3% of that value per tick.
			float r = wall * (0.55f + 0.5f * RedOrb.h(sj, 4)) * (0.35f + 0.65f * Ease.out(t / 3f, 2f)) * (1f + 0.03f * t);

			// Puffs start 0.3 out from the ground point and sit 0.55·r up, so larger puffs rest
			// higher; row adds a slow rise.
			c.set(gnd.x + (float) Math.cos(a) * (0.3f + front), gnd.y + r * 0.55f + 0.015f * t * row, gnd.z + (float) Math.sin(a) * (0.3f + front));
			float hold = 5 + 6 * RedOrb.h(sj, 5), fall = 12 + 10 * RedOrb.h(sj, 6);
			// (t − hold)/fall crosses 0 at t = hold and 1 at t = hold + fall, e.g. hold 8 and fall
			// 15 put the fade between 8 and 23 ticks after the piece's birth.
			float k = alpha * Ease.ramp(t, 0, 1.2F) * (1 - Ease.smooth((t - hold) / fall)) * (0.6f + 0.4f * row); // rises in, rolls off after the hold
			out.puff(c, r, dustRgb, shadeRgb, k, sj);
		}
	}

	/** a flat, ragged disc in the horizontal plane around {@code c}, each rim point's radius jittered by {@code seed}. */
	public static void flatDisc(LimitlessMesh m, Vector3f c, float r, int segs, int inner, int outer, long seed) {
		// Builds a fan of segs triangles from the centre, each joining two consecutive rim points;
		// segs must be at least 1, since i % segs throws on 0.
		Vector3f prev = null;
		for (int i = 0; i <= segs; i++) {
			float a = TWO_PI * i / segs;
			float rr = r * (0.8F + 0.35F * RedOrb.h(seed, i % segs)); // i % segs closes the rim on the first point's radius
			Vector3f q = new Vector3f(c.x + (float) Math.cos(a) * rr, c.y, c.z + (float) Math.sin(a) * rr);
			// The first point only seeds prev; each later point closes one triangle with the one
			// before it.
			if (prev != null) m.tri(c, inner, prev, outer, q, outer);
			prev = q;
		}
	}

	/** darkens a colour by {@code k}, returned as 24-bit RGB. */
	public static int darker(int rgb, float k) {
		// Same channel scaling as Shot.litRgb, e.g. darker(0x808080, 0.5) is 0x404040.
		return LimitlessMesh.argb(255, Math.round((rgb >> 16 & 255) * k), Math.round((rgb >> 8 & 255) * k), Math.round((rgb & 255) * k)) & 0xFFFFFF;
	}

	/**
	 * kicks up block and dust-pillar particles from the floor around the burst over the first two ticks after it, only when the burst is within
	 * {@link #GROUND_REACH} of a solid floor. The count is {@link #BITS} scaled by {@code power}.
	 */
	public static void groundBits(ClientLevel level, RedCue cue, int age, float power) {
		// tb is in whole ticks, so particles spawn only on the burst tick and the one after.
		int tb = age - cue.burstTick();
		if (tb < 0 || tb > 1) return;
		Vec3 c = cue.burstPoint();
		double floor = cue.floorY();
		// Same test as Shot.grounded, but on world coordinates straight from the cue and without
		// clamping bursts below the floor.
		if (c.y - floor > RedBlast.GROUND_REACH) return;
		BlockState st = level.getBlockState(BlockPos.containing(c.x, floor - 0.5, c.z));
		// Stops when the floor block is air, so every particle below is built from a real block
		// state.
		if (st.isAir()) return;
		// e.g. 20 bits at power 1.5 gives 30; each iteration adds two particles, and a setting of
		// 0 spawns none.
		int n = Math.round(BITS.getI() * power); // bit count scales with power
		for (int i = 0; i < n; i++) {
			// Angles step evenly by slot with up to one slot of random jitter; the loop never runs
			// at n = 0, so max(1, n) is only a guard.
			double a = Math.PI * 2 * (i + level.random.nextDouble()) / Math.max(1, n);
			double cx = Math.cos(a), cz = Math.sin(a);
			// spawn a little way out from the burst centre
			double d = 0.3 + 1.4 * level.random.nextDouble();
			// outward speed scales with power; the second tick throws weaker
			double sp = (0.45 + 0.6 * level.random.nextDouble()) * power * (tb == 0 ? 1.0 : 0.6);
			// One bit in three shows dirt instead of the floor block.
			BlockState bit = level.random.nextInt(3) == 0 ? DIRT : st;
			level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, bit), c.x + cx * d, floor + 0.15, c.z + cz * d, cx * sp, 0.5 + 0.4 * level.random.nextDouble() * power, cz * sp);
			// The dust pillar starts slightly lower, moves out at 60% of the bit's speed and rises
			// slowly.
			level.addParticle(new BlockParticleOption(ParticleTypes.DUST_PILLAR, st), c.x + cx * d, floor + 0.1, c.z + cz * d, cx * sp * 0.6, 0.1, cz * sp * 0.6);
		}
	}

}
