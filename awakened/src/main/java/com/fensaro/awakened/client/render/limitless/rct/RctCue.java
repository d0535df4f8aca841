/*
 * Supplies what RctMend.draw reads for one mender each frame: feet and height place the effect,
 * presence scales its alpha, ownView lowers its top and drops the chest glow, and seed keys the
 * sparkle hashes.
 */
package com.fensaro.awakened.client.render.limitless.rct;

import net.minecraft.world.phys.Vec3;

// Frame-agnostic description of one Reverse-Cursed-Technique mend: feet + height of the body being mended, a presence (1 = the live mend, fading
// toward 0 so the effect settles out), and ownView, which keeps the motes lower and skips the chest glow.

public interface RctCue {

	Vec3 feet();

	float height();

	float presence();

	boolean ownView();

	/** Keys the mend's per-sparkle phases so they're stable and distinct per mender. */
	long seed();

}
