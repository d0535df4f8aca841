package com.fensaro.awakened.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * Submit-time emitter for the player's limb glow: inflated shells over the
 * limb boxes, a breathing brightness, the flash boost, a crackle of small
 * cubes at high illumination, and a cache of each part's box bounds.
 */
final class LimbGlowShells {

	/** Per-shell inflation in pixels, innermost first. */
	private static final float[] INFLATE_PX = {0.45f, 0.95f, 1.6f, 2.4f};
	/**
	 * Shell count is 2 + round(illum × 2), capped at 4: illum 0 gives 2, 0.25 gives 3, 1 gives 4.
	 */
	private static final int SHELLS_MIN = 2;
	private static final int SHELLS_GAIN = 2;
	private static final float SHELL_ALPHA = 150f;
	/** Alpha shares for the body pass and the glow pass. */
	private static final float BODY_SHARE = 0.55f;
	private static final float GLOW_SHARE = 0.2f;
	/** Alpha of the outermost shell, as a fraction of the innermost's. */
	private static final float RIM_ALPHA_FRAC = 0.22f;
	/** Minimum brightness of a lit limb. */
	private static final float BRIGHT_MIN = 0.3f;
	/** How far the limb colour is lightened for the inner shells. */
	private static final float CORE_LIGHTEN = 0.8f;
	/** Top faces lightened, bottom faces shaded by these amounts. */
	private static final float TOP_LIGHT = 0.12f;
	private static final float BOTTOM_SHADE = 0.86f;
	/** Breathing: the rate grows with illumination. */
	private static final float BREATHE_RATE_MIN = 0.12f;
	private static final float BREATHE_RATE_GAIN = 0.45f;
	private static final float BREATHE_AMOUNT = 0.12f;
	/** Crackle: from this illumination on, up to {@code CRACKLE_MAX} small
	 *  cubes just outside the outermost shell, mixed core/white. */
	private static final float CRACKLE_FROM = 0.65f;
	private static final int CRACKLE_MAX = 7;
	private static final float CRACKLE_HALF_PX_MIN = 0.35f;
	private static final float CRACKLE_HALF_PX_SPAN = 0.4f;
	/** Gap in pixels past the outer shell, so the cubes don't overlap it. */
	private static final float CRACKLE_LIFT_PX = 0.6f;
	private static final float CRACKLE_ALPHA = 170f;
	/** Crackle positions re-scramble once per this many ticks. */
	private static final float JITTER_WINDOW_TICKS = 2f;
	/** Flash: extra inflation and alpha boost, scaled by flash strength. */
	private static final float FLASH_PUSH = 1.6f;
	private static final float FLASH_ALPHA_BOOST = 0.7f;

	/** part → list of [minX, minY, minZ, maxX, maxY, maxZ] of the part's own
	 *  cubes, in pixels. Capped: the whole cache is dropped when full. */
	private static final Map<ModelPart, float[][]> BOXES = new IdentityHashMap<>();
	/**
	 * When the cache is full it is cleared completely before the new part is added, not trimmed.
	 */
	private static final int BOXES_CAP = 64;

	private LimbGlowShells() {}

	/** Clears the box cache. */
	static void forgetAll() {
		BOXES.clear();
	}

	/**
	 * Emits the glow for one limb part. {@code intensity} is the illumination
	 * (0 dark → 1 full); {@code flash} is the flash strength (1 at its start,
	 * easing to 0); {@code partialTick} is the age in ticks driving breathing
	 * and the crackle; {@code seed} keeps limbs from breathing in lockstep.
	 */
	static void draw(PoseStack ps, VfxDraw.Sink sink, ModelPart part,
			float intensity, float flash, float partialTick, int seed, int color) {
		float[][] boxes = boxes(part);
		// A part with no cubes of its own draws nothing; this also keeps the crackle's modulo by
		// boxes.length from dividing by zero.
		if (boxes.length == 0) return;
		float illum = Mth.clamp(intensity, 0f, 1f);
		float flashClamped = Mth.clamp(flash, 0f, 1f);
		// Breathing — multiplier around 1, rate scaled by illumination.
		float breathe = 1f + BREATHE_AMOUNT * Mth.sin(
				partialTick * (BREATHE_RATE_MIN + BREATHE_RATE_GAIN * illum) + seed * 0.31f);
		// Shell count and brightness grow with illumination; a live flash
		// uses every shell.
		int shells = flashClamped > 0f ? INFLATE_PX.length : Math.min(INFLATE_PX.length, SHELLS_MIN + Math.round(illum * SHELLS_GAIN));
		// Base brightness runs from 0.3 to 1 with illumination, then breathing scales it by 0.88
		// to 1.12.
		float bright = (BRIGHT_MIN + (1f - BRIGHT_MIN) * illum) * breathe;
		if (flashClamped > 0f) {
			// Example: at flash 1, brightness becomes max(b, 1) × 1.7 = 1.7, so the inner shell's
			// alpha is 150 × 1.7 = 255 before the pass share.
			bright = Math.max(bright, flashClamped) * (1f + FLASH_ALPHA_BOOST * flashClamped);
		}
		int core = VfxColor.lighten(color, CORE_LIGHTEN);
		// Inner shells take the lightened core colour, outer ones the limb
		// colour; a flash whitens and pushes them out, alpha falls off outward.
		int[] rgb = new int[shells];
		float[] inflate = new float[shells];
		float[] alpha = new float[shells];
		for (int k = 0; k < shells; k++) {
			// t is 0 for the innermost shell and 1 for the outermost; the guard only matters if
			// the count were ever 1.
			float t = shells == 1 ? 0f : (float) k / (shells - 1);
			int c = VoxelFlameDraw.mix(core, color, t);
			rgb[k] = flashClamped > 0f ? VoxelFlameDraw.mix(c, 0xFFFFFF, flashClamped) : c;
			// Pixels become model units by dividing by 16; the outer shell is 2.4 / 16 = 0.15, or
			// 0.39 at full flash.
			inflate[k] = INFLATE_PX[k] * (1f + FLASH_PUSH * flashClamped) / 16f;
			// Alpha falls linearly to 22% at the rim; at brightness 1 that is 150 down to 33.
			alpha[k] = SHELL_ALPHA * bright * (1f - (1f - RIM_ALPHA_FRAC) * t);
		}
		VfxDraw.bodyThenGlow(ps, sink,
				(p, vc) -> shells(p, vc, boxes, shells, rgb, inflate, alpha, BODY_SHARE),
				(p, vc) -> shells(p, vc, boxes, shells, rgb, inflate, alpha, GLOW_SHARE));
		if (illum >= CRACKLE_FROM) {
			// The crackle sits just outside the outermost shell actually drawn, including any
			// flash push.
			crackle(ps, sink, boxes, inflate[shells - 1], illum, partialTick, seed, core);
		}
	}

	private static void shells(PoseStack.Pose pose, VertexConsumer vc, float[][] boxes,
			int shells, int[] rgb, float[] inflate, float[] alpha, float share) {
		for (int k = 0; k < shells; k++) {
			// shells that would be near-invisible are skipped
			int a = Math.round(alpha[k] * share);
			// Alpha is rounded after the pass share is applied; for example 33 × 0.2 gives 7,
			// while values of 1 or less are skipped.
			if (a <= 1) continue;
			for (float[] b : boxes) {
				box(pose, vc, b, inflate[k], a, rgb[k]);
			}
		}
	}

	/** One inflated cube: six quads, top face lightened, bottom face shaded. */
	private static void box(PoseStack.Pose pose, VertexConsumer vc,
			float[] b, float d, int alpha, int rgb) {
		// Box bounds are in pixels, but d is already in model units, so only the bounds are
		// divided by 16.
		float x0 = b[0] / 16f - d, y0 = b[1] / 16f - d, z0 = b[2] / 16f - d;
		float x1 = b[3] / 16f + d, y1 = b[4] / 16f + d, z1 = b[5] / 16f + d;
		int side = VfxColor.argb(alpha, rgb);
		int top = VfxColor.argb(alpha, VfxColor.lighten(rgb, TOP_LIGHT));
		int bottom = VfxColor.argb(alpha, VfxColor.shade(rgb, BOTTOM_SHADE));
		quad(pose, vc, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, top);
		quad(pose, vc, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, bottom);
		quad(pose, vc, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, side);
		quad(pose, vc, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, side);
		quad(pose, vc, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, side);
		quad(pose, vc, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, side);
	}

	/** One quad emitted as its two triangles, each in both windings so the
	 *  face shows regardless of back-face culling. */
	private static void quad(PoseStack.Pose pose, VertexConsumer vc,
			float ax, float ay, float az,
			float bx, float by, float bz,
			float cx, float cy, float cz,
			float dx, float dy, float dz, int col) {
		tri(pose, vc, ax, ay, az, bx, by, bz, cx, cy, cz, col);
		tri(pose, vc, ax, ay, az, cx, cy, cz, dx, dy, dz, col);
	}

	private static void tri(PoseStack.Pose pose, VertexConsumer vc,
			float ax, float ay, float az,
			float bx, float by, float bz,
			float cx, float cy, float cz, int col) {
		vc.addVertex(pose, ax, ay, az).setColor(col);
		vc.addVertex(pose, bx, by, bz).setColor(col);
		vc.addVertex(pose, cx, cy, cz).setColor(col);
		vc.addVertex(pose, ax, ay, az).setColor(col);
		vc.addVertex(pose, cx, cy, cz).setColor(col);
		vc.addVertex(pose, bx, by, bz).setColor(col);
	}

	/** Small rotating cubes on the faces of the limb boxes, just outside the
	 *  outer shell. Count grows with illumination; positions are re-seeded
	 *  every {@link #JITTER_WINDOW_TICKS}. */
	private static void crackle(PoseStack ps, VfxDraw.Sink sink, float[][] boxes, float outerExtent,
			float illum, float partialTick, int seed, int core) {
		// The count grows linearly from 0 at illumination 0.65 to 7 at 1; 0.8 gives round(3) = 3.
		int count = Math.round((illum - CRACKLE_FROM) / (1f - CRACKLE_FROM) * CRACKLE_MAX);
		if (count <= 0) return;
		// The window changes every 2 ticks; multiplying the seed by 31 keeps each limb on its own
		// random sequence.
		int window = seed * 31 + (int) (partialTick / JITTER_WINDOW_TICKS);
		float lift = outerExtent + CRACKLE_LIFT_PX / 16f; // just outside the outer shell
		// each cube picks the core colour or a lighter one at random
		int white = VfxColor.lighten(core, 0.5f);
		VfxDraw.flame(ps, sink, (pose, vc) -> {
			for (int i = 0; i < count; i++) {
				float[] b = boxes[i % boxes.length];
				// random face of the box, random spot on it
				int face = (int) (VoxelFlameDraw.noise01(window, i, 1) * 6f) % 6;
				float u = VoxelFlameDraw.noise01(window, i, 2);
				float v = VoxelFlameDraw.noise01(window, i, 3);
				float x0 = b[0] / 16f - lift, y0 = b[1] / 16f - lift, z0 = b[2] / 16f - lift;
				float x1 = b[3] / 16f + lift, y1 = b[4] / 16f + lift, z1 = b[5] / 16f + lift;
				// u is shared by x and z; the face switch then pins one coordinate to that face's
				// plane.
				float cx = Mth.lerp(u, x0, x1);
				float cy = Mth.lerp(v, y0, y1);
				float cz = Mth.lerp(u, z0, z1);
				switch (face) {
					case 0 -> cx = x0; case 1 -> cx = x1;
					// On top and bottom faces, x already uses u, so z takes v to spread the cubes
					// across the face.
					case 2 -> { cy = y0; cz = Mth.lerp(v, z0, z1); }
					case 3 -> { cy = y1; cz = Mth.lerp(v, z0, z1); }
					case 4 -> cz = z0; default -> cz = z1;
				}
				float half = (CRACKLE_HALF_PX_MIN + CRACKLE_HALF_PX_SPAN
						* VoxelFlameDraw.noise01(window, i, 4)) / 16f;
				int axis = (int) (VoxelFlameDraw.noise01(window, i, 5) * 3f) % 3;
				// The start angle is random in 0 to 2π, then each cube spins 0.4 rad per tick.
				float ang = VoxelFlameDraw.noise01(window, i, 6) * 6.2832f
						+ partialTick * 0.4f;
				int rgb = VoxelFlameDraw.noise01(window, i, 7) < 0.5f ? core : white;
				VoxelFlameDraw.cube(pose, vc, cx, cy, cz, half, axis, ang, (int) CRACKLE_ALPHA, rgb);
			}
		});
	}

	// ═════════════════════════════════════════════════════ geometry cache

	/** Bounds of the part's own cubes (not its children's), in pixels,
	 *  cached per part. */
	static float[][] boxes(ModelPart part) {
		// The cache is keyed by part identity, so two distinct parts with equal contents are
		// stored separately.
		float[][] cached = BOXES.get(part);
		if (cached != null) return cached;

		List<float[]> out = new ArrayList<>();
		// an empty path means the cube belongs to the part itself
		part.visit(new PoseStack(), (vertex, path, index, cube) -> {
			if (!path.isEmpty()) return;
			out.add(new float[]{cube.minX, cube.minY, cube.minZ,
					cube.maxX, cube.maxY, cube.maxZ});
		});

		float[][] boxes = out.toArray(new float[0][]);
		// A full cache is cleared before the put, so at most 64 parts are ever stored.
		if (BOXES.size() >= BOXES_CAP) BOXES.clear();
		BOXES.put(part, boxes);
		return boxes;
	}
}
