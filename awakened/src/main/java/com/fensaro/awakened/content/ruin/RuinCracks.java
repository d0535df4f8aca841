package com.fensaro.awakened.content.ruin;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Block-break crack overlays animated on the server.
 *
 * <ul>
 *   <li>{@link #sweep} — one block's overlay opening up, holding, then closing.</li>
 *   <li>{@link #stamp} — cracks over the floor around a point, heavier toward
 *       the middle.</li>
 *   <li>{@link #wall} — cracks across a face around a struck block, weaker with
 *       distance.</li>
 * </ul>
 */
final class RuinCracks {

	/** Animator ids live in the negative range, counting down from here. */
	private static final int FIRST_ID = -0x10000000;
	/** How many of the negative ids get used before wrapping around. */
	private static final int ID_SPAN = 0x0FFFFFFF;
	/**
	 * One counter shared by every level.
	 */
	private static int next;

	/** Opening curve, as fractions of the peak stage. */
	private static final float[] OPEN = { 0.25f, 0.55f, 0.8f, 1f };
	/** Closing curve, as fractions of the peak stage. */
	private static final float[] CLOSE = { 0.4f };
	/** Opens straight to the peak. */
	private static final float[] SNAP = { 1f };
	/** No closing curve: held at the peak until cleared. */
	private static final float[] NONE = new float[0];

	private static final int FLOOR_SCAN = 3;

	private RuinCracks() {
		// utility
	}

	/** Mint a new overlay id. */
	static int newId() {
		// next stays in 0..ID_SPAN-1, so ids run from -0x10000001 down to -0x1FFFFFFE and never
		// overflow or turn non-negative.
		next = (next + 1) % ID_SPAN;
		return FIRST_ID - next;
	}

	/**
	 * A crack that opens, holds and closes on one block.
	 *
	 * @param peak the highest break stage shown, clamped to 0..9
	 * @param delay ticks before it starts
	 */
	static int sweep(ServerLevel level, BlockPos pos, int peak, int delay, int open, int hold, int close) {
		return run(level, pos, peak, delay, open, hold, close, OPEN, CLOSE);
	}

	/** A crack shown at its peak at once, held, then cleared. */
	static int snap(ServerLevel level, BlockPos pos, int peak, int delay, int hold) {
		// With no closing curve, the one closing tick keeps showing the peak until the clear.
		return run(level, pos, peak, delay, 1, hold, 1, SNAP, NONE);
	}

	private static int run(ServerLevel level, BlockPos pos, int peak, int delay, int open, int hold, int close,
			float[] opening, float[] closing) {
		int id = newId();
		BlockPos at = pos.immutable();
		// Break stages run 0..9; -1 clears the overlay.
		int top = Mth.clamp(peak, 0, 9);
		int up = Math.max(1, open);
		int down = Math.max(1, close);
		// Example: delay 0, open 2, hold 5 and close 8 give end 15. The step s = 15 clears the
		// overlay.
		int end = delay + up + Math.max(0, hold) + down;
		// only send a stage when it changes
		final int[] shown = { -1 };
		// one tick past the last stage, to clear the overlay
		RuinFxClock.every(level, end + 1, t -> {
			int s = t - 1 - delay;
			if (s < 0) {
				return;
			}
			if (s >= end - delay) {
				level.destroyBlockProgress(id, at, -1);
			} else {
				int stage;
				if (s < up) {
					// Example: open 2 with the four-step curve picks entries 0 and 2. At peak 9
					// that shows stages 2 and 7, and the full peak arrives with the hold.
					stage = Math.round(top * opening[Math.min(opening.length - 1, s * opening.length / up)]);
				} else if (s < up + hold || closing.length == 0) {
					// without a closing curve the peak holds until the overlay is cleared
					stage = top;
				} else {
					// With the single-entry closing curve, every closing tick shows 40% of the
					// peak.
					int k = (s - up - hold) * closing.length / down; // indexed by elapsed fraction
					stage = Math.round(top * closing[Math.min(closing.length - 1, k)]);
				}
				if (stage != shown[0]) {
					shown[0] = stage;
					level.destroyBlockProgress(id, at, stage);
				}
			}
		});
		return id;
	}

	/** Crack the floor around a point: heavier near the centre, placed ring by
	 *  ring outward, at most one crack per column and at most {@code maxBlocks}
	 *  in all. */
	static void stamp(ServerLevel level, Vec3 center, double radius, int peak, int hold, int maxBlocks) {
		int r = Mth.ceil(radius);
		int cx = Mth.floor(center.x);
		int cz = Mth.floor(center.z);
		int placed = 0;
		for (int ring = 0; ring <= r && placed < maxBlocks; ring++) {
			for (int dx = -ring; dx <= ring && placed < maxBlocks; dx++) {
				for (int dz = -ring; dz <= ring && placed < maxBlocks; dz++) {
					// Only the cells on this ring's square edge, so each column is visited once.
					if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
						continue; // rings outward, so the cap spends itself at the rim
					}
					double x = cx + dx + 0.5;
					double z = cz + dz + 0.5;
					double d = Math.sqrt((x - center.x) * (x - center.x) + (z - center.z) * (z - center.z));
					// The 0.35 slack keeps cells whose centre lies just past the radius.
					if (d > radius + 0.35) {
						continue;
					}
					// The scan starts half a block above the centre and looks four blocks down.
					BlockPos pos = solidUnder(level, BlockPos.containing(x, center.y + 0.5, z));
					if (pos == null) {
						continue;
					}
					// lighter at the edge, heavy at the centre
					int stage = Math.round(peak * (1f - 0.55f * (float) Math.min(1, d / Math.max(0.5, radius))));
					sweep(level, pos, stage, 0, 2, hold, 8);
					placed++;
				}
			}
		}
	}

	/**
	 * Crack a face around the struck block: hardest on the block that took the
	 * hit, weaker with distance, and only on blocks with a collision shape.
	 */
	static void wall(ServerLevel level, BlockPos hit, Direction face, int radius, int peak, int hold) {
		Direction.Axis normal = face.getAxis();
		for (int a = -radius; a <= radius; a++) {
			for (int b = -radius; b <= radius; b++) {
				BlockPos pos = switch (normal) {
					case X -> hit.offset(0, a, b);
					case Y -> hit.offset(a, 0, b);
					case Z -> hit.offset(a, b, 0);
				};
				// A circle cut from the square face; the 0.25 keeps cells just on the rim.
				double d = Math.sqrt(a * a + b * b);
				if (d > radius + 0.25 || level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
					continue;
				}
				// Example: peak 9, radius 2. The hit block gets 9, a diagonal neighbour 6 and the
				// edge 5. max(1, radius) guards radius 0.
				int stage = Math.round(peak * (1f - 0.5f * (float) Math.min(1, d / Math.max(1, radius))));
				sweep(level, pos, stage, 0, 1, hold, 10);
			}
		}
	}

	/** The first solid, dry block at or a few blocks below {@code from}. */
	static @Nullable BlockPos solidUnder(ServerLevel level, BlockPos from) {
		BlockPos.MutableBlockPos p = from.mutable();
		for (int i = 0; i <= FLOOR_SCAN; i++) {
			BlockState st = level.getBlockState(p);
			// Air, fluid-filled blocks and blocks with no collision shape are skipped.
			if (!st.isAir() && st.getFluidState().isEmpty() && !st.getCollisionShape(level, p).isEmpty()) {
				return p.immutable();
			}
			p.move(0, -1, 0);
		}
		return null;
	}
}
