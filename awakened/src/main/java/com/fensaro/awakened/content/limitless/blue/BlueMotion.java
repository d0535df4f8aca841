/*
 * Stateless steering for a body pulled toward the point it aims at. step() computes the next
 * velocity from the current feet position, velocity and ticks held, and arrived() decides when to
 * stop.
 */
package com.fensaro.awakened.content.limitless.blue;

import com.fensaro.awakened.core.AimUtil;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Steering for a body pulled toward Blue's target point.
 */
public final class BlueMotion {

	private BlueMotion() {}

	/** The point the body is pulled to, taken from where it aims. */
	public static Vec3 target(Player body) {
		return AimUtil.standPoint(body, 20.0, 1.0).point();
	}

	public static boolean arrived(Vec3 feet, Vec3 target, double slack) {
		return feet.distanceTo(target) < 0.6 + slack;
	}

	/**
	 * @param ticks ticks since the pull began, for the slow build-up
	 */
	public static Vec3 step(Vec3 feet, Vec3 v, Vec3 target, int ticks) {
		Vec3 d = target.subtract(feet);
		double dist = d.length();
		if (dist < 1.0E-4) {
			return Vec3.ZERO;
		}

		// Ramps from 1/8 on the first tick to full at tick 7.
		double ramp = Math.min(1.0, (ticks + 1) / 8.0);
		// Keep the speed the body already carries.
		double carried = Math.min(v.length(), 1.6);
		// Slow down as the target gets close.
		double allowed = Math.sqrt(0.5 * Math.max(0, dist - 0.3)) + 0.05;
		// Carried speed can lift the cap above the ramp, but never above the approach limit.
		double cap = Math.min(Math.max(1.6 * ramp, carried), allowed);
		Vec3 want = d.scale(cap / dist);

		// Blend the current velocity into the pull.
		Vec3 next = v.scale(0.25).add(want.scale(0.75));
		double speed = next.length();
		// The blend is clamped to the cap.
		return speed > cap ? next.scale(cap / speed) : next;
	}

}
