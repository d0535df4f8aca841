package com.fensaro.awakened.content.exosavant;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side deployment windows for the Exo weapon reveal.
 *
 * <p>The hand-cannon and the barrage mortar each stay deployed until a game-time deadline set when
 * they are activated.
 */
public final class ExoDeploy {
  private ExoDeploy() {}

  private static final int HAND_CANNON_TICKS = 16;
  /** Wind-down after the salvo ends, before the barrage deployment closes. */
  private static final int BARRAGE_TAIL_TICKS = 8;

  /**
   * Re-deploying overwrites the entry, so the window runs from the latest activation.
   */
  private static final Map<UUID, Long> HAND_CANNON_UNTIL = new ConcurrentHashMap<>();
  /** Game time until which the barrage mortar stays deployed. */
  private static final Map<UUID, Long> BARRAGE_UNTIL = new ConcurrentHashMap<>();

  /** Opens the hand-cannon deployment window for the next few ticks. */
  public static void deployHandCannon(ServerPlayer player) {
    // The deadline is now + 16. With the strict < check, the window is open for exactly 16 ticks.
    HAND_CANNON_UNTIL.put(player.getUUID(), player.level().getGameTime() + HAND_CANNON_TICKS);
  }

  /** True while the hand-cannon deployment window is still open. */
  public static boolean handCannonDeploying(ServerPlayer player) {
    Long until = HAND_CANNON_UNTIL.get(player.getUUID());
    return until != null && player.level().getGameTime() < until;
  }

  /** Deploys the barrage mortar for the salvo ({@code salvoTicks}) plus a short wind-down tail. */
  public static void deployBarrage(ServerPlayer player, int salvoTicks) {
    // For the barrage's 50-tick salvo, the deadline is now + 50 + 8, so the mortar stays deployed
    // for 58 ticks.
    BARRAGE_UNTIL.put(player.getUUID(), player.level().getGameTime() + salvoTicks + BARRAGE_TAIL_TICKS);
  }

  /** True while the barrage mortar is still being fired (or folding away). */
  public static boolean barraging(ServerPlayer player) {
    Long until = BARRAGE_UNTIL.get(player.getUUID());
    // An expired entry stays in the map until clear(), but past its deadline it reads false.
    return until != null && player.level().getGameTime() < until;
  }

  /** Drops a player's deployment state. */
  public static void clear(ServerPlayer player) {
    HAND_CANNON_UNTIL.remove(player.getUUID());
    BARRAGE_UNTIL.remove(player.getUUID());
  }
}
