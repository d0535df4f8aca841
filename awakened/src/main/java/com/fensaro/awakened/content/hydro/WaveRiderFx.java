/*
 * Draws the wake once per ride tick from the rider's feet, the surface height beneath them, the
 * heading, a 0 to 1 rush factor and the ride tick. Spray ahead of the rider is always drawn.
 * Within WAKE_MAX_GAP of the surface a splash follows behind; higher up, falling water replaces it
 * and an impact ring appears every RING_EVERY ticks.
 */
package com.fensaro.awakened.content.hydro;

import com.fensaro.awakened.core.Fx;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Wave Rider's particle wake: spray at the lip ahead of the rider, and either a splash behind (near the surface)
 * or falling water and a periodic impact ring (high above it). Stateless. */
public final class WaveRiderFx {

  private WaveRiderFx() {}

  /** Largest height above the surface, in blocks, at which the rider still counts as on it. */
  private static final double WAKE_MAX_GAP = 2.5;
  /**
   * Interval in ride ticks between impact rings while high, for example at ticks 0, 6 and 12.
   */
  private static final int RING_EVERY = 6;

  static void wake(ServerLevel level, Vec3 feet, double surfaceY, Vec3 fwd, float rush, int tick, boolean wet) {
    // Example: feet at 66.0 over a surface at 63.0 is a gap of 3.0, which is above 2.5 and so
    // counts as high.
    boolean near = feet.y - surfaceY <= WAKE_MAX_GAP;
    // The point on the surface just behind the rider
    Vec3 behind = new Vec3(feet.x - fwd.x * 0.9, surfaceY, feet.z - fwd.z * 0.9);
    // Rush 0 gives 1 particle and rush 1 gives 5. Rush 0.62 gives round(2.48) + 1 = 3.
    int spray = 1 + Math.round(4f * rush); // more spray at higher speed
    // The lip is 0.7 blocks ahead of the feet and 0.3 below them.
    Vec3 lip = feet.add(fwd.scale(0.7)).add(0, -0.3, 0);
    // shoot out spray in front
    Fx.burst(level, ParticleTypes.SPLASH, lip, spray, 0.35, 0.05 + 0.1 * rush);
    if (near) {
      // and behind us
      Fx.burst(level, ParticleTypes.SPLASH, behind.add(0, 0.2, 0), spray, 0.5, 0.08);
    } else { // high above the surface
      Fx.burst(level, ParticleTypes.FALLING_WATER, feet.subtract(fwd.scale(0.9)).add(0, -0.4, 0), 3, 0.5, 0);
      if ((tick % RING_EVERY) == 0) {
        HydroFx.impactRing(level, behind, new Vec3(0, 1, 0), 1.2 + 0.6 * rush, wet);
      }
    }
  }
}
