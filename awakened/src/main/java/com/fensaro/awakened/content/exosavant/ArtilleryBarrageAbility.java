package com.fensaro.awakened.content.exosavant;

import com.fensaro.awakened.content.entity.projectile.KineticProjectile;
import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryScaling;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Artillery Barrage: a salvo of mortar shells walked over a target zone. The zone is resolved from
 * the crosshair (the surface below the aim point, else the aim point itself). The Exo fires
 * {@value #SHELL_COUNT} shells spread over {@value #SALVO_TICKS} ticks, each launched from a random
 * left/right side above the eye and aimed at a random point within the zone radius. The shells are
 * {@link KineticProjectile}s that lob on gravity.
 */
public final class ArtilleryBarrageAbility extends Ability {
  /**
   * Mastery level required before the ability can be used.
   */
  private static final int UNLOCK = 13;
  private static final float COST = 45f;
  private static final double RANGE = 40.0;
  /** Total shells in one volley. */
  private static final int SHELL_COUNT = 24;
  /** Ticks over which the salvo is fired. */
  private static final int SALVO_TICKS = 50;
  /** Scatter radius of the impact points around the marked zone. */
  private static final double ZONE_RADIUS = 5.0;
  /** How far below the crosshair the ground probe reaches to snap the zone to a surface. */
  private static final double GROUND_PROBE = 48.0;

  // ---- Arc & projectile tuning ----
  /** Per-tick gravity of a shell. */
  private static final double SHELL_GRAVITY = 0.06;
  /** Muzzle → zone time of flight in ticks the launch solves for. */
  private static final int FLIGHT_TICKS = 40;
  /** Horizontal over-lead multiplier applied to the launch velocity. */
  private static final double DRAG_COMP = 1.2;
  // Impact + AoE: each shell hits on contact and bursts at impact.
  private static final float SHELL_INACCURACY = 0.5f;
  private static final float SHELL_IMPACT = 6f;
  private static final float SHELL_AOE = 5f;
  private static final float SHELL_AOE_RADIUS = 3f;
  private static final float SHELL_KNOCKBACK = 0.05f;
  private static final double SHELL_KNOCKBACK_LIFT = 0.0;
  private static final double SHELL_CONTACT_RADIUS = 0.6;

  private static final class Salvo {
    private final Vec3 zone;
    private int elapsed;
    private int fired;

    private Salvo(Vec3 zone) {
      this.zone = zone;
    }
  }

  private final Map<UUID, Salvo> salvos = playerState();

  public ArtilleryBarrageAbility() {
    super("artillery_barrage", COST, UNLOCK);
  }

  @Override
  public AbilityScaling scalingInfo() {
    // Reports 6 base damage, the same as SHELL_IMPACT; AoE and mastery scaling are not reflected
    // here.
    return AbilityScaling.of().damage(6).build();
  }

  @Override
  public boolean activate(ServerPlayer player) {
    if (!ExoLoadout.usableSuited(player)) {
      return false;
    }
    // Only one salvo per player at a time; a second activation is refused until the current one is
    // removed in serverTick.
    if (salvos.containsKey(player.getUUID())) {
      return fail(player, "awakened.exosavant.barrage_busy");
    }

    ServerLevel level = player.level();
    // The zone is fixed at activation, so shells keep landing there even if the player turns away
    // mid-salvo.
    Vec3 zone = resolveZone(player, level, 1f).zone();
    salvos.put(player.getUUID(), new Salvo(zone));

    // The dedicated barrage deployment — distinct from the hand-cannon's forward mount.
    ExoDeploy.deployBarrage(player, SALVO_TICKS);
    // Launch gesture, the signature sound, and a zone-marker ring.
    player.swing(InteractionHand.MAIN_HAND);
    Fx.sound(level, player.position(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1f, 0.6f);
    Fx.sound(
        level, player.position(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.5f, 0.7f);
    // The ring uses ZONE_RADIUS so the marker matches the scatter disc, and it is lifted 0.1 above
    // the surface.
    Vfx.ring(level, zone.add(0, 0.1, 0), ZONE_RADIUS, 0x9fd8ff, 50);
    return true;
  }

  @Override
  public void serverTick(ServerPlayer player) {
    Salvo salvo = salvos.get(player.getUUID());
    if (salvo == null) {
      return;
    }
    salvo.elapsed++;
    ServerLevel level = player.level();

    // Walk the volley out evenly across the salvo so the zone fills as a sustained barrage.
    int target = Math.min(SHELL_COUNT, (int) Math.ceil(SHELL_COUNT * (double) salvo.elapsed / SALVO_TICKS));
    // Catch-up loop: if a tick's target jumps by more than one, every missing shell is fired in
    // that tick. For 24 shells over 50 ticks, tick 1 gives ceil(0.48)=1, tick 2 stays at 1, and
    // tick 3 gives ceil(1.44)=2. The first shell therefore leaves on the first tick and all 24
    // have gone by tick 50.
    while (salvo.fired < target) {
      fireShell(player, level, salvo.zone);
      salvo.fired++;
    }

    // Both limits meet at tick 50, because target reaches 24 exactly then.
    if (salvo.elapsed >= SALVO_TICKS || salvo.fired >= SHELL_COUNT) {
      salvos.remove(player.getUUID());
    }
  }

  /** A resolved barrage target: the marked zone and whether the probe found a surface. */
  public record ZoneSolution(Vec3 zone, boolean grounded) {}

  /**
   * Resolves the crosshair ground zone: the block surface straight below the crosshair's aim point,
   * or the aim point itself when no surface is found within the probe depth.
   */
  public static ZoneSolution resolveZone(Player player, Level level, float partialTicks) {
    // Fluids are ignored by the pick. With nothing hit, the aim point sits RANGE blocks out along
    // the view.
    Vec3 aim = player.pick(RANGE, partialTicks, false).getLocation();
    Vec3 down = aim.subtract(0, GROUND_PROBE, 0);
    BlockHitResult hit =
        level.clip(
            new ClipContext(
                aim,
                down,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player));
    // With no block within GROUND_PROBE below, the zone floats at the aim point and grounded is
    // false.
    boolean grounded = hit.getType() == HitResult.Type.BLOCK;
    return new ZoneSolution(grounded ? hit.getLocation() : aim, grounded);
  }

  /** The scatter radius of the marked zone. */
  public static double zoneRadius() {
    return ZONE_RADIUS;
  }

  private void fireShell(ServerPlayer player, ServerLevel level, Vec3 zone) {
    RandomSource rng = player.getRandom();

    // Randomised muzzle: left or right of the player, above the eye.
    double yaw = Math.toRadians(player.getYRot());
    // Horizontal vector perpendicular to the facing. The random sign puts the muzzle 0.5 blocks to
    // either side.
    Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
    double side = rng.nextBoolean() ? 1.0 : -1.0;
    Vec3 launch =
        player.getEyePosition().add(0, 0.4, 0).add(right.scale(0.5 * side));

    // Scatter the impact within a bounded radius of the zone (uniform over the disc).
    double angle = rng.nextDouble() * Math.PI * 2.0;
    // The square root spreads points evenly by area. Without it, impacts would bunch toward the
    // centre.
    double dist = Math.sqrt(rng.nextDouble()) * ZONE_RADIUS;
    Vec3 target = zone.add(Math.cos(angle) * dist, 0, Math.sin(angle) * dist);

    // Mortar arc solve: horizontal velocity carries the over-led flight distance; the up component
    // counteracts gravity over the flight time.
    double dx = target.x - launch.x;
    double dz = target.z - launch.z;
    double dy = target.y - launch.y;
    double flightTime = FLIGHT_TICKS;
    // Only the horizontal components are scaled by DRAG_COMP. For dx=20 the result is 20/40*1.2 =
    // 0.6 per tick.
    double vx = dx / flightTime * DRAG_COMP;
    double vz = dz / flightTime * DRAG_COMP;
    // This solves the vertical drop exactly for gravity alone. Over 40 ticks, 0.5*0.06*1600 = 48,
    // so a target 2 blocks below the muzzle gives vy = (-2+48)/40 = 1.15.
    double vy = (dy + 0.5 * SHELL_GRAVITY * flightTime * flightTime) / flightTime;
    Vec3 vel = new Vec3(vx, vy, vz);
    double speed = vel.length();
    // The speed only nears zero for a target almost straight below at about 48 blocks down; such a
    // shell is skipped.
    if (speed < 1.0e-4) {
      return;
    }
    // The velocity is split into a unit direction and a speed for the factory, which takes them
    // separately.
    Vec3 dir = vel.scale(1.0 / speed);

    // Impact and burst damage are each scaled by mastery on their own.
    float impact = MasteryScaling.scaledDamage(SHELL_IMPACT, player, balanceKey());
    float aoe = MasteryScaling.scaledDamage(SHELL_AOE, player, balanceKey());
    // Shared shell factory: the shell lobs on gravity and bursts on impact.
    KineticProjectile shell =
        ExoProjectiles.spawnShell(
            player,
            level,
            Items.IRON_NUGGET,
            launch,
            dir,
            speed,
            SHELL_INACCURACY,
            impact,
            aoe,
            SHELL_AOE_RADIUS,
            SHELL_KNOCKBACK,
            SHELL_GRAVITY,
            SHELL_CONTACT_RADIUS,
            null,
            SHELL_KNOCKBACK_LIFT);
    shell.setKnockbackLift(SHELL_KNOCKBACK_LIFT);

    // Launch exhaust and sound at the muzzle.
    ExoFx.exhaustTrail(level, launch);
    Fx.sound(level, launch, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.5f, 0.8f);
  }

}
