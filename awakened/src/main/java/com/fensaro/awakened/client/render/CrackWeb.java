/*
 * Builds a flat crack pattern from a seed. grow places jittered main rays around a heading, and
 * Builder.walk traces each one as a chain of jagged segments that may spawn shorter side branches.
 * Chords then join neighbouring rays. Every segment goes through Builder.add into a growing
 * buffer, with its start and end distance stored as a fraction of reach, and out trims that buffer
 * into the public data array. Renderers read edges by index with STRIDE and use shown to reveal
 * each edge as growth rises from 0 to 1.
 */
package com.fensaro.awakened.client.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.util.Mth;

/**
 * Seeded crack web geometry: a fan (or full circle) of jagged rays with side
 * branches, joined by bent chords between neighbouring rays. The same seed,
 * shape and heading always regrow the same web. Each edge carries the
 * distance range, as a fraction of the reach, over which it appears while
 * the web grows.
 */
public final class CrackWeb {

	/** Floats per edge: start xy, end xy, start and end growth fraction, width. */
	public static final int STRIDE = 7;

	/** The edges, {@code count} long, packed {@code STRIDE} floats at a time. */
	public final float[] data;
	/**
	 * Number of edges; data.length is always count * STRIDE.
	 */
	public final int count;

	/** Parameters of a web. */
	public record Shape(int rays, float reach, float spread,
						float jag, int steps, float branch, int rings) { }

	private CrackWeb(float[] data, int count) {
		this.data = data;
		this.count = count;
	}

	/**
	 * Grow the rays around {@code heading}, then join neighbouring rays with
	 * chords on up to {@code rings} rings. Deterministic in {@code seed}.
	 */
	public static CrackWeb grow(long seed, Shape shape, float heading) {
		Builder b = new Builder(new Random(seed), shape);
		// Spreads of about two pi or more count as a full circle. The threshold sits just below
		// TWO_PI, so a passed 2 pi still qualifies after float rounding.
		boolean round = shape.spread >= 6.2821856f;
		List<float[]> rays = new ArrayList<>();
		for (int i = 0; i < shape.rays; i++) {
			// Each ray sits at a jittered position within its own slot.
			float slot = (i + 0.2f + 0.6f * b.rng.nextFloat()) / shape.rays;
			// A circle spaces the rays over the full turn from heading; a fan spreads them over
			// spread, centred on heading.
			float angle = round
					? heading + Mth.TWO_PI * slot
					: heading - shape.spread * 0.5f + shape.spread * slot;
			// Target lengths range from 70% up to 100% of reach.
			float length = shape.reach * (0.7f + 0.3f * b.rng.nextFloat());
			// Main rays start at the origin with distance 0 and full width.
			rays.add(b.walk(0f, 0f, angle, 0f, length, 1f, true));
		}
		// A full circle closes back to the first ray; a fan does not.
		int pairs = round ? rays.size() : rays.size() - 1;
		for (int ring = 1; ring <= shape.rings; ring++) {
			// Rings are evenly spaced within half the reach: with 2 rings and reach 9, rho is 1.5
			// and then 3.
			float rho = shape.reach * 0.5f * ring / (shape.rings + 1);
			for (int i = 0; i < pairs; i++) {
				// Each neighbouring pair gets a chord on a ring with 70% chance, at 85–115% of
				// rho. Random draws happen in a fixed order, which is what makes a seed
				// reproducible.
				if (b.rng.nextFloat() < 0.7f) {
					b.chord(rays.get(i), rays.get((i + 1) % rays.size()),
							rho * (0.85f + 0.3f * b.rng.nextFloat()));
				}
			}
		}
		return new CrackWeb(b.out(), b.count);
	}

	/** How much of edge {@code i} is drawn at the given growth, from 0 to 1. */
	public float shown(int i, float growth) {
		// Stored by add as fractions of reach, both capped at 1.
		float t0 = data[i * STRIDE + 4];
		float t1 = data[i * STRIDE + 5];
		if (growth <= t0) {
			return 0f;
		}
		// A zero-length range appears all at once; otherwise the reveal is linear, so t0 0.2, t1
		// 0.4 and growth 0.3 give 0.5.
		return t1 <= t0 ? 1f : Math.min(1f, (growth - t0) / (t1 - t0));
	}

	/** An integer hash mapped to [0,1). */
	public static float hash01(int h) {
		// Alternating xor-shifts and multiplications mix the bits. The top 24 bits divided by 2^24
		// give a float in [0, 1) that can't round up to 1.
		h ^= h >>> 16;
		h *= 0x7feb352d;
		h ^= h >>> 15;
		h *= 0x846ca68b;
		h ^= h >>> 16;
		return (h >>> 8) / 16_777_216f;
	}

	private static final class Builder {
		final Random rng;
		final Shape shape;
		/**
		 * Starts with room for 64 edges; add doubles the array whenever it is full.
		 */
		float[] data = new float[STRIDE * 64];
		int count;

		Builder(Random rng, Shape shape) {
			this.rng = rng;
			this.shape = shape;
		}

		/**
		 * Walk one ray, emitting its segments and, for main rays, side branches.
		 * Returns the ray as (x, y, distance) triples.
		 */
		float[] walk(float x, float y, float angle, float dist, float length,
					 float width, boolean main) {
			// Step count follows length over reach, with a minimum of 2: steps 10, length 4.5 and
			// reach 9 give 5.
			int n = Math.max(2, Math.round(shape.steps * length / shape.reach));
			float step = length / n;
			float[] line = new float[(n + 1) * 3];
			line[0] = x;
			line[1] = y;
			line[2] = dist;
			for (int k = 0; k < n; k++) {
				// Jagged: a random heading kick each step, straight in between.
				angle += (rng.nextFloat() - 0.5f) * 2f * shape.jag;
				// Each step is 70–130% of the nominal step, so the traced length can differ from
				// length.
				float l = step * (0.7f + 0.6f * rng.nextFloat());
				float nx = x + Mth.cos(angle) * l;
				float ny = y + Mth.sin(angle) * l;
				// Width tapers linearly from full at the first step to just over half at the last.
				add(x, y, nx, ny, dist, dist + l, width * (1f - 0.5f * k / n));
				x = nx;
				y = ny;
				dist += l;
				line[(k + 1) * 3] = x;
				line[(k + 1) * 3 + 1] = y;
				line[(k + 1) * 3 + 2] = dist;
				// A thinner side branch over part of the remaining length.
				if (main && k < n - 1 && rng.nextFloat() < shape.branch) {
					float side = rng.nextBoolean() ? 1f : -1f;
					walk(x, y, angle + side * (0.45f + 0.5f * rng.nextFloat()),
							dist, (length - step * (k + 1)) * 0.55f, width * 0.6f, false);
				}
			}
			// Each point's distance in the returned line lets chord find positions by distance
			// along the ray.
			return line;
		}

		/**
		 * A bent two-segment link between two rays at distance {@code rho}
		 * along each, with its joint kinked sideways of the straight chord.
		 */
		void chord(float[] a, float[] b, float rho) {
			float[] p = at(a, rho);
			float[] q = at(b, rho);
			float mx = (p[0] + q[0]) * 0.5f;
			float my = (p[1] + q[1]) * 0.5f;
			float dx = q[0] - p[0];
			float dy = q[1] - p[1];
			// The joint is pushed sideways by up to ±15% of the chord length.
			float kink = (rng.nextFloat() - 0.5f) * 0.3f;
			mx -= dy * kink;
			my += dx * kink;
			// A chord starts growing once the farther of its two ends has appeared, and spans
			// another half of rho in distance.
			float d = Math.max(p[2], q[2]);
			add(p[0], p[1], mx, my, d, d + rho * 0.25f, 0.45f);
			add(mx, my, q[0], q[1], d + rho * 0.25f, d + rho * 0.5f, 0.45f);
		}

		/** Point on a ray at distance {@code rho} along it, clamped to its last segment. */
		static float[] at(float[] line, float rho) {
			int points = line.length / 3;
			for (int k = 1; k < points; k++) {
				float d0 = line[(k - 1) * 3 + 2];
				float d1 = line[k * 3 + 2];
				// When rho exceeds the ray's length, the last segment is used and the clamp pins
				// the point to the ray's end.
				if (rho <= d1 || k == points - 1) {
					// The guard avoids dividing by zero when two points share a distance.
					float f = d1 <= d0 ? 0f : Mth.clamp((rho - d0) / (d1 - d0), 0f, 1f);
					return new float[] {Mth.lerp(f, line[(k - 1) * 3], line[k * 3]),
							Mth.lerp(f, line[(k - 1) * 3 + 1], line[k * 3 + 1]),
							Mth.lerp(f, d0, d1)};
				}
			}
			// Reached only for a line with fewer than two points; walk always returns at least
			// three.
			return new float[] {line[0], line[1], line[2]};
		}

		void add(float x0, float y0, float x1, float y1, float d0, float d1, float width) {
			if ((count + 1) * STRIDE > data.length) {
				float[] grown = new float[data.length * 2];
				System.arraycopy(data, 0, grown, 0, data.length);
				data = grown;
			}
			int o = count++ * STRIDE;
			// A zero reach is floored to avoid dividing by zero.
			float reach = Math.max(1.0e-4f, shape.reach);
			data[o] = x0;
			data[o + 1] = y0;
			data[o + 2] = x1;
			data[o + 3] = y1;
			// Steps can run 30% long, so distances past reach are capped and appear at growth 1.
			data[o + 4] = Math.min(1f, d0 / reach);
			data[o + 5] = Math.min(1f, d1 / reach);
			data[o + 6] = width;
		}

		float[] out() {
			// Trims the doubled buffer to exactly count edges.
			float[] exact = new float[count * STRIDE];
			System.arraycopy(data, 0, exact, 0, exact.length);
			return exact;
		}
	}
}
