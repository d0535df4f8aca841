/*
 * Keeps one ride record per player while the ability is held and, on every server tick, charges
 * stamina and water, finds the surface under the player and two blocks ahead, and sets the
 * player's velocity to follow the look heading at a set height above that surface. activate
 * creates the record, serverTick does nothing for a player without one, and stop or clearPlayer
 * end it. When an outside push is detected, by comparing the velocity against the last one this
 * code wrote, steering pauses for a few ticks. The wake particles and the looping rush sound both
 * scale with horizontal speed measured against the water speed.
 */
package com.fensaro.awakened.content.hydro;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Lab;
import com.fensaro.awakened.core.LoopSound;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.Terrain;
import com.fensaro.awakened.core.power.Ability;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Wave Rider — water surfing. While held, each tick it bills stamina and water, reads the surface under and ahead of
 *  the player, and steers the player along their heading at a height above that surface.
 *
 *  Sneaking, dying, releasing or running out of stamina ends the ride through {@link #stop}. */
public final class WaveRiderAbility extends Ability {
  /**
   * Passed to the Ability constructor together with the id and 5.0f.
   */
  private static final int UNLOCK = 5;
  /** Base stamina drain per riding tick, passed through {@link #billed}. */
  private static final Lab.Value STAMINA_PER_TICK = Lab.SERVER.def("hydro.surf.stamina_per_tick", 0.30, 0.0, 2.0, 0.01);
  /**
   * Drawn through Hydro.takeTick on every riding tick, and the wet flag of its result is handed on
   * to the wake effects.
   */
  private static final float WATER_PER_TICK = 0.05f;
  /** Travel speed over DRY blocks. */
  private static final Lab.Value SPEED_LAND = Lab.SERVER.def("hydro.surf.speed_land", 0.65, 0.1, 2.5, 0.01);

  /** Travel speed over WATER (or in rain). */
  private static final Lab.Value SPEED_WATER = Lab.SERVER.def("hydro.surf.speed_water", 1.05, 0.1, 2.5, 0.01);
  /** Ticks to ramp from standing still to full speed. */
  private static final Lab.Value RAMP_TICKS = Lab.SERVER.def("hydro.surf.ramp_ticks", 8.0, 1.0, 60.0, 1.0);

  /** Ticks during which the ride does NOT impose its velocity after an outside push was detected, so knockback and
   * launches carry the player instead of being overwritten. */
  private static final int PUSH_GRACE = 8;
  /** How high above the surface you RIDE. */
  private static final Lab.Value RIDE_HEIGHT = Lab.SERVER.def("hydro.surf.ride_height", 1.25, 0.0, 3.0, 0.05);

  /** Gain for holding the ride height: vertical velocity per block of gap to that height. */
  private static final Lab.Value LIFT_GAIN = Lab.SERVER.def("hydro.surf.lift_gain", 0.40, 0.05, 1.5, 0.01);
  /** Upper bound of the vertical velocity the controller may set. */
  private static final Lab.Value MAX_LIFT = Lab.SERVER.def("hydro.surf.max_lift", 0.60, 0.05, 2.0, 0.01);
  /** Upper bound of the sinking speed the controller may set. */
  private static final Lab.Value MAX_DROP = Lab.SERVER.def("hydro.surf.max_drop", 0.60, 0.05, 2.0, 0.01);
  /** Blocks above the probe height that {@link Terrain#floorNear} searches for the surface. */
  private static final int SURFACE_UP = 3;
  /** Depth of the floor search under the probe origin. */
  private static final int SURFACE_DOWN = 6;

  /** Our {@code LoopSound} key for the ride's rushing sound. */
  private static final String SOUND_KEY = "hydro_surf";
  /** Rush sound volume at standstill. */
  private static final Lab.Value RUSH_VOLUME_MIN = Lab.SERVER.def("hydro.surf.rush_volume_min", 0.30, 0.0, 2.0, 0.05);
  /** Rush sound volume at full water speed. */
  private static final Lab.Value RUSH_VOLUME_MAX = Lab.SERVER.def("hydro.surf.rush_volume_max", 0.80, 0.0, 2.0, 0.05);
  /** Pitch sweeps with the same rush factor as the volume. */
  private static final Lab.Value RUSH_PITCH_MIN = Lab.SERVER.def("hydro.surf.rush_pitch_min", 0.75, 0.5, 2.0, 0.05);
  private static final Lab.Value RUSH_PITCH_MAX = Lab.SERVER.def("hydro.surf.rush_pitch_max", 1.30, 0.5, 2.0, 0.05);

  /** Live riders, kept in {@code activeState}. */
  private final Map<UUID, Ride> riders = activeState();

  /** One ride's state. */
  private static final class Ride {
    /** Ticks since {@code activate} — the ramp's clock. */
    int ticks;
    /** Ticks left of {@link #PUSH_GRACE}; the ride does not resume steering until it reaches zero. */
    int grace;
    /** Last tick's velocity, compared against the current one to detect outside pushes. */
    Vec3 last;
  }

  public WaveRiderAbility() {
    super("wave_rider", 5.0f, UNLOCK);
  }

  @Override
  public float staminaCost(ServerPlayer player) {
    return 0; // Billed as a stream in serverTick, so we never charge upfront here
  }

  @Override
  public String costLabel() {
    // Shows the drain per second: the per-tick drain times 20 ticks, passed through billed and
    // then rounded. The default 0.30 gives 0.30 × 20 = 6 before billed adjusts it.
    return Math.round(billed(STAMINA_PER_TICK.getF() * 20)) + "/s";
  }

  @Override
  public boolean activate(ServerPlayer player) {
    // A second activate during a ride keeps the existing Ride, so its ramp clock and grace counter
    // are not reset.
    if (riders.containsKey(player.getUUID()))
      return true; // already riding
    riders.put(player.getUUID(), new Ride());
    HydroVisual.setSurfing(player, true);
    Hydro.show(player, Hydro.peek(player), player.position());
    Fx.sound(player.level(), player.position(), SoundEvents.PLAYER_SPLASH,
        net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.2f);
    return true;
  }

  @Override
  public String activationAnimation(ServerPlayer player) {
    return null; // no activation animation
  }

  @Override
  public void serverTick(ServerPlayer player) {
    Ride rs = riders.get(player.getUUID());
    if (rs == null)
      return;
    // stop removes the entry, so every later tick returns early at the null check until the
    // ability is activated again.
    if (!player.isAlive() || player.isShiftKeyDown()) {
      stop(player);
      return;
    }
    // Bill the ride. The stream trickles this each tick.
    float stamina = billed(STAMINA_PER_TICK.getF());
    double speedLand = SPEED_LAND.get(), speedWater = SPEED_WATER.get(), ramp = RAMP_TICKS.get();
    double rideHeight = RIDE_HEIGHT.get(), liftGain = LIFT_GAIN.get(), maxLift = MAX_LIFT.get(), maxDrop = MAX_DROP.get();
    // The affordability check runs before sustain, so a player who cannot pay is stopped with
    // tired feedback and is not charged for that tick.
    if (!resource(player).canAfford(player, stamina)) {
      HydroFeedback.tired(player);
      stop(player);
      return;
    }
    resource(player).sustain(player, stamina);
    boolean wet = Hydro.takeTick(player, WATER_PER_TICK).wet();
    ServerLevel level = player.level();
    Vec3 look = player.getLookAngle();
    Vec3 fwd = new Vec3(look.x, 0, look.z);
    // When looking straight up or down the horizontal part is nearly zero (its length is under
    // 0.01 when lengthSqr is at most 1e-4). Normalizing that would give an unstable direction, so
    // the heading falls back to +Z.
    fwd = fwd.lengthSqr() > 1e-4 ? fwd.normalize() : new Vec3(0, 0, 1);

    // Target height: the higher of the surface under the player and two blocks ahead along the heading, plus the ride height.
    double topY = Math.max(surface(level, player.getX(), player.getZ(), player.getY()),
        surface(level, player.getX() + fwd.x * 2.0, player.getZ() + fwd.z * 2.0, player.getY()));
    // Example: surface at 62 under the player and 64 ahead, with a ride height of 1.25, gives a
    // target of 65.25. Taking the higher surface lets the player rise before reaching a step.
    topY += rideHeight;
    // Vertical ride: a proportional controller toward the ride height, clamped to [-MAX_DROP, MAX_LIFT].
    double dy = topY - player.getY();
    // Example with the defaults: a player at 63 with a target of 65.25 has dy 2.25, and 2.25 ×
    // 0.40 = 0.90 is clamped to 0.60. At 65.0 the gap is 0.25, giving 0.10.
    double vy = Math.max(-maxDrop, Math.min(maxLift, dy * liftGain));
    // Against a wall, climb at full lift.
    if (player.horizontalCollision || wallAhead(level, player, fwd)) {
      // This overrides the controller even when the player is already above the target height.
      vy = maxLift;
    }
    // Water (or rain) uses the water speed, otherwise the land speed; both ramp up over the first ticks of the ride.
    boolean onWater = player.isInWater() || level.getFluidState(player.blockPosition().below()).is(FluidTags.WATER) || level.isRainingAt(player.blockPosition());
    double speed = onWater ? speedWater : speedLand;
    // Example with ramp 8: tick 0 moves at 1/8 of full speed, tick 3 at 4/8, and from tick 7 on at
    // full speed. The min keeps the factor from growing past 1.
    speed *= Math.min(1.0, (rs.ticks + 1) / ramp);

    // Push detection: if the velocity changed since our last write and now exceeds what the ride itself would set,
    // something outside pushed the player; let that momentum carry for PUSH_GRACE ticks.
    Vec3 now = player.getDeltaMovement();
    // There is no detection on the first tick because last is still null. With a water speed of
    // 1.05, the horizontal speed must exceed 1.415, or the vertical speed must exceed maxLift +
    // 0.05. The velocity must also have moved more than 0.01 from last.
    boolean yanked = rs.last != null
        && now.distanceToSqr(rs.last) > 1e-4
        && (now.y > maxLift + 0.05 || now.horizontalDistance() > speed * 1.30 + 0.05);
    if (yanked)
      rs.grace = PUSH_GRACE;
    // The current velocity is recorded even during grace. A push that keeps going therefore
    // re-arms the full grace on the next tick.
    rs.last = now;
    if (rs.grace > 0) {
      // During grace the velocity is left alone. Steering only resumes on a tick where the counter
      // is already zero.
      rs.grace--;
    } else {
      player.setDeltaMovement(fwd.x * speed, vy, fwd.z * speed);
      player.hurtMarked = true; // without this the server-side velocity write is not sent to the client
      // Reads back the velocity that was just written, so the next comparison measures only
      // changes made after this write.
      rs.last = player.getDeltaMovement();
    }
    player.resetFallDistance(); // it is a RIDE, we should never take fall damage off it
    // Example: full land speed 0.65 / 1.05 ≈ 0.62. Any speed at or above the water speed gives 1.
    float rush = (float) Math.min(1.0, player.getDeltaMovement().horizontalDistance() / speedWater);
    // The wake uses the surface under the player's feet, not the look-ahead target.
    WaveRiderFx.wake(level, player.position(), surface(level, player.getX(), player.getZ(), player.getY()), fwd, rush, rs.ticks, wet);
    // Volume and pitch of the rush sound scale with horizontal speed.
    LoopSound.keep(player, SOUND_KEY, SoundEvents.WEATHER_RAIN, SoundSource.PLAYERS,
        (float) Mth.lerp(rush, RUSH_VOLUME_MIN.get(), RUSH_VOLUME_MAX.get()),
        (float) Mth.lerp(rush, RUSH_PITCH_MIN.get(), RUSH_PITCH_MAX.get()));
    // Incremented after the wake has used it, so the first tick passes 0 and the ring timing
    // starts there.
    rs.ticks++;
    // Sync every fifth tick while riding.
    if ((rs.ticks % 5) == 0)
      PowerService.sync(player);
  }

  @Override
  public void onRelease(ServerPlayer player) {
    // Releasing always ends the ride.
    stop(player);
  }

  /**
   * Ends the ride: clears the ride state, plays a send-off splash and sound, and re-syncs.
   */
  private void stop(ServerPlayer player) {
    // A null from remove means there was no ride. That makes repeated calls, such as a release
    // after a sneak stop, do nothing.
    if (riders.remove(player.getUUID()) == null)
      return;
    endRide(player);
    HydroFx.splash(player.level(), player.position(), new Vec3(0, 1, 0), 0.8,
        HydroVisual.of(player).wet());
    Fx.sound(player.level(), player.position(), SoundEvents.PLAYER_SPLASH,
        net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 0.9f);
    PowerService.sync(player);
  }

  /** Forget a rider without the effects and sync of {@link #stop}. */
  @Override
  public void clearPlayer(ServerPlayer player) {
    // Runs endRide only for a current rider, without the splash, sound or sync, and leaves the
    // rest to super.clearPlayer.
    if (riders.containsKey(player.getUUID()))
      endRide(player);
    super.clearPlayer(player);
  }

  /** Clears the surfing visual and stops the ride's loop sound. */
  private static void endRide(ServerPlayer player) {
    HydroVisual.setSurfing(player, false);
    LoopSound.stop(player, SOUND_KEY);
  }

  /** A solid block on the heading, at two heights just past the player's hitbox. */
  private static boolean wallAhead(ServerLevel level, ServerPlayer player, Vec3 fwd) {
    // Reaches just past the hitbox edge: a width of 0.6 gives 0.3 + 0.35 = 0.65 blocks from the
    // center.
    double reach = player.getBbWidth() * 0.5 + 0.35;
    // Probes near the feet and at about body height, so low and tall obstacles both count.
    for (double up : new double[] { 0.2, 1.1 }) {
      net.minecraft.core.BlockPos at = net.minecraft.core.BlockPos.containing(
          player.getX() + fwd.x * reach, player.getY() + up, player.getZ() + fwd.z * reach);
      // Any block with a non-empty collision shape counts as a wall. Blocks with an empty shape
      // never trigger the climb.
      if (!level.getBlockState(at).getCollisionShape(level, at).isEmpty())
        return true;
    }
    return false;
  }

  /** The surface under {@code x,z}, searched near {@code probeY}. */
  private static double surface(ServerLevel level, double x, double z, double probeY) {
    double y = Terrain.floorNear(level, x, z, probeY, SURFACE_UP, SURFACE_DOWN, true);
    // No surface found: aim below the player by the search depth.
    return Double.isNaN(y) ? probeY - SURFACE_DOWN : y;
  }
}
