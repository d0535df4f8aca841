/*
 * Supplies the inputs Shot and groundBits read. When burst() is null, the defaults place and time
 * a detonation in open air. Shot subtracts its 14-tick charge from burstTick to get the flight
 * time.
 */
package com.fensaro.awakened.client.render.limitless.red;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

// Frame-agnostic description of one RED shot: where it fires from, the cast direction, and where and when it bursts. Its identity hangs off seed, so a
// shot re-rendered in a new LimitlessFrame (camera moved) lands the same geometry.

public interface RedCue {

	/** Where the shot is fired from. */
	Vec3 fireFrom();

	/** Shot/flight direction. */
	Vec3 fwd();

	/** The point it struck, or null when it hit nothing. */
	@Nullable Vec3 burst();

	/** Tick the shot reached {@link #burst}. */
	int hitTick();

	/** World Y of the floor directly under the burst point. */
	double floorY();

	/** Stable per-cast identity. All seeded geometry derives from it, so redraws keep the same shape and overlapping casts stay distinct. */
	long seed();

	/** Where it detonates: the struck point when it hit, else a nominal forward point. */
	default Vec3 burstPoint() {
		Vec3 b = burst();
		// e.g. firing from (0,64,0) along (1,0,0) puts the blast at (16,64,0); the distance scales
		// with fwd's length.
		return b != null ? b : fireFrom().add(fwd().scale(16.0)); // nominal blast point 16 blocks out along the fire direction
	}

	/** Absolute tick the core detonates: the real hit tick when one landed, else the nominal tick to burst in open air. */
	default int burstTick() {
		// The open-air tick works out to 14 + ceil(8.89) = 23, which gives Shot a 9-tick flight; a
		// real hit uses hitTick as it is.
		return burst() != null ? hitTick()
				: 14 + (int) Math.ceil(8F / 0.9F); // nominal charge end + fly time out along the fire direction
	}

}
