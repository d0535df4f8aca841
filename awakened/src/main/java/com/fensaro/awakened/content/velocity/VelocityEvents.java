package com.fensaro.awakened.content.velocity;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.PowerSuppression;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.data.VelocityVisual;
import com.fensaro.awakened.core.power.AbilityFeedback;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * The Velocity's passive listeners and busy lockouts. The passives filter the shared knockback and effect hooks down to
 * a live Velocity; the lockouts refuse actions while the player is phasing or tunnelling.
 */
public final class VelocityEvents {

  /**
   * A 0.30 cut scales strength by 0.70. Example: 0.4 becomes 0.28.
   */
  private static final float KNOCKBACK_CUT = 0.30F;
  private static final double MOVING_EPS = 0.01;
  /**
   * Example: 200 ticks of Slowness becomes 100.
   */
  private static final float SLOWNESS_SCALE = 0.5F;

  /** Feedback keys for actions refused while phasing or tunnelling. */
  private static final String PHASING_BUSY = "awakened.feedback.velocity_phasing_busy";
  private static final String TUNNEL_BUSY = "awakened.feedback.velocity_tunnel_busy";

  /** Minimum ticks between busy messages to one player. */
  private static final int BUSY_MESSAGE_TICKS = 20;

  /** Players whose Slowness is being re-added at trimmed length, so the re-add is not trimmed again. */
  private static final Set<UUID> TRIMMING = ConcurrentHashMap.newKeySet();

  /** Game time each player was last told they are busy. */
  private static final Map<UUID, Long> TOLD_BUSY = new ConcurrentHashMap<>();

  private VelocityEvents() {
  }

  public static void register(final IEventBus gameBus) {
    gameBus.addListener(VelocityEvents::onKnockback);
    gameBus.addListener(VelocityEvents::onEffectApplicable);
    gameBus.addListener(VelocityEvents::onUseItemStart);
    gameBus.addListener(VelocityEvents::onProjectileImpact);
    gameBus.addListener(VelocityEvents::onAttackEntity);
    gameBus.addListener(VelocityEvents::onLeftClickBlock);
    gameBus.addListener(VelocityEvents::onRightClickBlock);
    gameBus.addListener(VelocityEvents::onRightClickItem);
    gameBus.addListener(VelocityEvents::onEntityInteract);
    gameBus.addListener(VelocityEvents::onEntityInteractSpecific);
    gameBus.addListener(VelocityEvents::onLoggedOut);
    gameBus.addListener(VelocityEvents::onServerStopped);
    LaneTransit.register(gameBus);
  }

  private static boolean phasing(final Player player) {
    return VelocityVisualState.of(player).phasing();
  }

  /**
   * The feedback key for why the player cannot act right now, or null when they are free.
   */
  private static @Nullable String busy(final Player player) {
    if (phasing(player)) {
      return PHASING_BUSY;
    }
    if (SpeedTunnelAbility.running(player)) {
      return TUNNEL_BUSY;
    }
    return null;
  }

  /**
   * Projectiles do not hit a busy player.
   */
  private static void onProjectileImpact(final ProjectileImpactEvent event) {
    // Only entity hits on a busy player are cancelled, and no feedback is given.
    if (event.getRayTraceResult() instanceof EntityHitResult hit
        && hit.getEntity() instanceof Player player && busy(player) != null) {
      event.setCanceled(true);
    }
  }

  /**
   * Melee attacks by a busy player are cancelled.
   */
  private static void onAttackEntity(final AttackEntityEvent event) {
    if (refused(event.getEntity())) {
      event.setCanceled(true);
    }
  }

  /**
   * Mining and the whole right-click family are refused while busy.
   */
  private static void onLeftClickBlock(final PlayerInteractEvent.LeftClickBlock event) {
    cancelIfRefused(event);
  }

  private static void onRightClickBlock(final PlayerInteractEvent.RightClickBlock event) {
    cancelIfRefused(event);
  }

  private static void onRightClickItem(final PlayerInteractEvent.RightClickItem event) {
    cancelIfRefused(event);
  }

  private static void onEntityInteract(final PlayerInteractEvent.EntityInteract event) {
    cancelIfRefused(event);
  }

  private static void onEntityInteractSpecific(final PlayerInteractEvent.EntityInteractSpecific event) {
    cancelIfRefused(event);
  }

  /**
   * The bound asks for an interaction event that can also be cancelled.
   */
  private static <E extends PlayerInteractEvent & ICancellableEvent> void cancelIfRefused(final E event) {
    if (refused(event.getEntity())) {
      event.setCanceled(true);
    }
  }

  /** True when the player is busy, after giving the throttled "busy" feedback. */
  private static boolean refused(final Player player) {
    final String reason = busy(player);
    if (reason == null) {
      return false;
    }
    tellBusy(player, reason);
    return true;
  }

  /** Rate-limited so a held input does not spam the message. */
  private static void tellBusy(final Player player, final String reason) {
    // Non-server players get no message but are still refused by the caller.
    if (!(player instanceof ServerPlayer server)) {
      return;
    }
    final long now = server.level().getGameTime();
    final Long last = TOLD_BUSY.get(server.getUUID());
    // Example: told at tick 100, the next message is allowed at tick 120.
    if (last == null || now - last >= BUSY_MESSAGE_TICKS) {
      TOLD_BUSY.put(server.getUUID(), now);
      AbilityFeedback.fail(server, reason);
    }
  }

  private static void onLoggedOut(final PlayerEvent.PlayerLoggedOutEvent event) {
    // Drops the player's entry so the map does not keep departed players.
    TOLD_BUSY.remove(event.getEntity().getUUID());
  }

  private static void onServerStopped(final ServerStoppedEvent event) {
    // Static lane and player state would otherwise carry into the next server started in the same
    // process.
    SpeedTunnelAbility.closeAllLanes();
    TOLD_BUSY.clear();
    TRIMMING.clear();
    OverdriveControl.clearAll();
  }

  private static boolean passivesLive(final ServerPlayer player) {
    return VelocityPower.owns(player) && !PowerSuppression.isSuppressed(player);
  }

  /** Cuts knockback while moving with overdrive on. */
  private static void onKnockback(final LivingKnockBackEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player) || !passivesLive(player)) {
      return;
    }
    final PowerData data = PowerService.data(player);
    // Only counts when the player is actually moving horizontally, at 0.01 or more per tick.
    if (OverdriveAbility.isOn(data) && player.getKnownMovement().horizontalDistance() >= MOVING_EPS) {
      event.setStrength(event.getStrength() * (1.0F - KNOCKBACK_CUT));
    }
  }

  /**
   * Halves a landed finite Slowness by refusing it and re-adding a shortened copy. The re-add runs with TRIMMING set so
   * it passes this hook unchanged.
   */
  private static void onEffectApplicable(final MobEffectEvent.Applicable event) {
    if (!(event.getEntity() instanceof ServerPlayer player) || !passivesLive(player)) {
      return;
    }
    final MobEffectInstance applied = event.getEffectInstance();
    // TRIMMING lets the shortened re-add pass through unchanged instead of being halved again.
    // Infinite Slowness is left alone.
    if (!applied.is(MobEffects.SLOWNESS) || applied.isInfiniteDuration() || TRIMMING.contains(player.getUUID())) {
      return;
    }
    // Example: 3 ticks rounds to 2 and is trimmed. 1 tick stays at 1 and is skipped by the next
    // check.
    final int halved = Math.max(1, Math.round(applied.getDuration() * SLOWNESS_SCALE));
    if (halved >= applied.getDuration()) {
      return;
    }
    // The original is refused, and a copy with the shorter duration is applied in its place.
    event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
    TRIMMING.add(player.getUUID());
    // The finally clears the flag even if addEffect throws, so later Slowness is still trimmed.
    try {
      // Keeps the amplifier, ambient flag, visibility, icon and source, so only the duration
      // changes.
      player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, halved, applied.getAmplifier(),
          applied.isAmbient(), applied.isVisible(), applied.showIcon()), event.getEffectSource());
    } finally {
      TRIMMING.remove(player.getUUID());
    }
  }

  /**
   * While overdrive is on, a busy player cannot start using items, and food finishes faster by the speed multiplier.
   */
  private static void onUseItemStart(final LivingEntityUseItemEvent.Start event) {
    if (!(event.getEntity() instanceof Player player)) {
      return;
    }
    final VelocityVisual visual = VelocityVisualState.of(player);
    // Everything below is gated on overdrive. Without it, a busy player can still start using
    // items.
    if (!visual.overdrive()) {
      return;
    }
    if (busy(player) != null) {
      event.setCanceled(true);
      return;
    }
    if (!event.getItem().has(DataComponents.FOOD)) {
      return;
    }
    final float speed = visual.speedMult();
    if (speed <= 1.0F) {
      return;
    }
    // Example: a 32-tick meal at speed 2 takes 16 ticks, and at speed 3 takes round(10.67), which
    // is 11. It never drops below 1.
    event.setDuration(Math.max(1, Math.round(event.getDuration() / speed)));
  }
}
