package com.fensaro.awakened.content.exosavant;

import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.LoopSound;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The chestplate beam — a channelled energy beam from the Exo chest. Each tick the suited player
 * casts a straight line from the eye along the aim (or toward the locked target) and damages
 * everything along it.
 *
 * <p>Channelled (hold) with a per-tick stamina drain; the player is rooted while firing.
 */
public final class ChestBeamAbility extends Ability {
  private static final String HUM = "chest_beam_hum";
  /**
   * Mastery level required before the ability can be used.
   */
  private static final int UNLOCK = 5;
  private static final double RANGE = 24.0;
  private static final float DAMAGE_PER_TICK = 0.55f;
  /** Stamina drained per tick held (30/s at 20 TPS). */
  private static final float STAMINA_PER_TICK = 1.5f;

  // Rooted while firing: the hero is locked in place, but keeps full mouse-look.
  private static final Identifier ROOT_SPEED_ID = AwId.of("chest_beam_root_speed");
  private static final Identifier ROOT_JUMP_ID = AwId.of("chest_beam_root_jump");

  /**
   * Presence of a key is the only signal that a player is channelling; the value itself is never
   * read.
   */
  private final Map<UUID, Boolean> channel = activeState();

  // Reactor anchor geometry: how far the chest follows the aim pitch, its clamp, and its offsets.
  private static final double TILT_FOLLOW = 0.65;
  private static final double TILT_MAX_DEG = 55.0;
  private static final double REACTOR_UP = 0.4;
  private static final double REACTOR_OUT = 0.2;

  public ChestBeamAbility() {
    // The cost is 0 because stamina is drained per tick in serverTick instead of up front.
    super("chest_beam", 0f, UNLOCK); // cost is the per-tick stamina drain
  }

  @Override
  public AbilityScaling scalingInfo() {
    return AbilityScaling.of().value("damage", AbilityScaling.Unit.RAW, 6 + 5).build();
  }

  @Override
  public float staminaCost(ServerPlayer player) {
    return 0f; // drained continuously in serverTick
  }

  @Override
  public String costLabel() {
    // 1.5 * 20 = 30, so the label reads "30/s". The int cast drops any fraction.
    return (int) (STAMINA_PER_TICK * 20) + "/s";
  }

  @Override
  public String activationAnimation(ServerPlayer player) {
    return null; // the hold-channel plays its own sustained pose below
  }

  @Override
  public boolean activate(ServerPlayer player) {
    if (!ExoLoadout.usable(player, ExoPiece.CHESTPLATE)) {
      return false;
    }
    if (channel.containsKey(player.getUUID())) {
      return fail(player, "awakened.fail.busy");
    }
    PowerData data = PowerService.data(player);
    // This is the same threshold the tick checks, so a channel never starts only to stop on its
    // first tick.
    if (!data.infiniteStamina() && data.stamina() < STAMINA_PER_TICK) {
      return fail(player, "awakened.feedback.no_stamina");
    }
    channel.put(player.getUUID(), Boolean.TRUE);
    root(player, true);
    // Channelled → the sustained beam-channel pose plays until release.
    PowerService.playAnimation(player, "chest_beam");
    Fx.sound(player.level(), player.position(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.8f, 1.8f);
    return true;
  }

  @Override
  public void serverTick(ServerPlayer player) {
    if (!channel.containsKey(player.getUUID())) {
      return;
    }
    // Losing the suit or the chestplate mid-hold ends the channel and lifts the root.
    if (!ExoSuit.isSuited(player) || !ExoLoadout.hasPiece(player, ExoPiece.CHESTPLATE)) {
      stop(player);
      return;
    }
    PowerData data = PowerService.data(player);
    if (!data.infiniteStamina() && data.stamina() < STAMINA_PER_TICK) {
      stop(player);
      return;
    }

    ServerLevel level = player.level();
    long gameTime = level.getGameTime();
    // Stamina is drained and synced before any damage is dealt, so the client's bar tracks each
    // tick of firing.
    StaminaSystem.drainSustained(data, gameTime, STAMINA_PER_TICK); // sustained per-tick cost
    PowerService.sync(player);

    // The line runs straight from the eye along the view direction.
    Vec3 eye = player.getEyePosition();
    Vec3 aimDir = player.getViewVector(1f);
    // A lock-on bends the line onto the target's centre.
    LivingEntity locked = ExoTags.primaryTarget(player);
    if (locked != null) {
      Vec3 toTarget = locked.getBoundingBox().getCenter().subtract(eye);
      // If the target's centre coincides with the eye, the view direction is kept so a zero vector
      // is never normalised.
      if (toTarget.lengthSqr() > 1.0e-6) {
        aimDir = toTarget.normalize();
      }
    }
    // The line ends at the first block hit, or at full range.
    Vec3 reach = eye.add(aimDir.scale(RANGE));
    // Fluids are ignored, so the beam passes through water and lava and stops only at solid
    // colliders.
    BlockHitResult blocked = level.clip(new ClipContext(eye, reach, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
    Vec3 end = blocked.getType() == HitResult.Type.BLOCK ? blocked.getLocation() : reach;

    // Burn everything along the line; tagged targets also take the tagged bonus when hit.
    Vec3 chest = reactorPos(player, aimDir);
    float damage = MasteryScaling.scaledDamage(DAMAGE_PER_TICK, player, balanceKey());
    for (LivingEntity victim : entitiesOnLine(player, eye, end)) {
      // The tagged bonus applies only when the rapid hit actually lands.
      if (Dmg.hurtRapid(victim, level, Dmg.by(player, DamageTypes.MAGIC), damage)) {
        ExoTags.applyTaggedBonus(player, victim, level, damage);
      }
    }

    // Sustained glow at the chest reactor.
    Fx.sphereShell(level, ExoFx.dust(), chest, 0.25, 6);
    // Sparks at the beam's end, plus molten debris every other tick when it hits a block.
    Fx.debrisFan(level, ParticleTypes.CRIT, end, 2, 15, 60, 0.25, 0.5);
    // Lava debris appears on even game ticks only, and only when a block stops the beam.
    if (blocked.getType() == HitResult.Type.BLOCK && gameTime % 2 == 0) {
      Fx.debrisFan(level, ParticleTypes.LAVA, end, 1, 10, 40, 0.15, 0.35);
    }
    // Sustained channel hum.
    LoopSound.keep(player, HUM, SoundEvents.CONDUIT_AMBIENT, SoundSource.PLAYERS, 0.5f, 0.6f);
  }

  @Override
  public void onRelease(ServerPlayer player) {
    stop(player);
  }

  private void stop(ServerPlayer player) {
    // remove() returns non-null only while channelling. This makes stop idempotent: a release
    // after an automatic stop plays no second sound.
    if (channel.remove(player.getUUID()) != null) {
      root(player, false);
      // Let the held channel pose fall back to the locomotion loop.
      PowerService.stopAnimation(player);
      LoopSound.stop(player, HUM);
      Fx.sound(player.level(), player.position(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.5f, 1.4f);
    }
  }

  /** Transient root while firing — cancels movement speed and jump strength. */
  private static void root(ServerPlayer player, boolean on) {
    if (on) {
      // ADD_MULTIPLIED_TOTAL with -1.0 multiplies the final value by (1 - 1) = 0, zeroing movement
      // speed and jump strength. Mouse-look is untouched.
      ExoSuit.setModifier(
          player, Attributes.MOVEMENT_SPEED, ROOT_SPEED_ID, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
      ExoSuit.setModifier(
          player, Attributes.JUMP_STRENGTH, ROOT_JUMP_ID, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    } else {
      // Removal uses the same fixed ids that applied the modifiers.
      ExoSuit.removeModifier(player, Attributes.MOVEMENT_SPEED, ROOT_SPEED_ID);
      ExoSuit.removeModifier(player, Attributes.JUMP_STRENGTH, ROOT_JUMP_ID);
    }
  }

  /**
   * Where the beam's glow sits on the chest: below the eye, tilted with the aim pitch and nudged
   * along the aim direction.
   */
  private static Vec3 reactorPos(ServerPlayer player, Vec3 aimDir) {
    // Chest anchor tilts with aim pitch, clamped to ±55°.
    double tilt = Math.toRadians(Math.max(-TILT_MAX_DEG, Math.min(TILT_MAX_DEG, player.getXRot() * TILT_FOLLOW)));
    // Forward comes from yaw only. Pitch enters through the clamped tilt. For example, at pitch 90
    // the tilt is 58.5, clamped to 55: forward 0.4*sin55 ≈ 0.33 and up 0.4*cos55 ≈ 0.23 from the
    // hip.
    Vec3 fwdH = Vec3.directionFromRotation(0f, player.getYRot()); // yaw forward, pitch 0
    Vec3 hip = player.getEyePosition().add(0, -0.87, 0);
    // Forward + upward from the hip by the tilt, then a small step along the aim direction.
    return hip.add(fwdH.scale(REACTOR_UP * Math.sin(tilt)))
        .add(0, REACTOR_UP * Math.cos(tilt), 0)
        .add(aimDir.scale(REACTOR_OUT));
  }

  private static List<LivingEntity> entitiesOnLine(ServerPlayer player, Vec3 eye, Vec3 end) {
    // The coarse box is inflated by 1 to gather candidates whose bounds poke past the line's own
    // box.
    AABB box = new AABB(eye, end).inflate(1.0);
    List<LivingEntity> hits = new ArrayList<>();
    // The shooter and dead entities are excluded.
    for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class, box, c -> c != player && c.isAlive())) {
      // The exact test widens each target by 0.3, giving the beam some thickness.
      if (e.getBoundingBox().inflate(0.3).clip(eye, end).isPresent()) {
        hits.add(e);
      }
    }
    return hits;
  }

  /** Ends any active channel without the stop sound — no dangling root. */
  @Override
  public void clearPlayer(ServerPlayer player) {
    // Same teardown as stop(), but silent. It leaves no root modifier or loop sound behind.
    if (channel.remove(player.getUUID()) != null) {
      root(player, false);
      PowerService.stopAnimation(player);
      LoopSound.stop(player, HUM);
    }
    // The superclass cleanup still runs whether or not a channel was active.
    super.clearPlayer(player);
  }
}
