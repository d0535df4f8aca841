package com.fensaro.awakened.content.exosavant;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.data.PowerData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Analysis — at mastery {@value #UNLOCK} the suit locks onto whatever taggable entity the hero
 * aims at for {@value #GAZE_TICKS} straight ticks and tags it (see {@link ExoTags}). The lock is
 * held server-side per player. Re-targeting mid-lock restarts the count.
 */
public final class ExoAnalysis {
  private ExoAnalysis() {}

  public static final int UNLOCK = 10;
  /** Straight ticks of unbroken gaze required to lock a target (≈1s). */
  private static final int GAZE_TICKS = 20;
  private static final double GAZE_RANGE = 32.0;

  /** Looked-at target and how many straight ticks it has been held. */
  private static final Map<UUID, UUID> GAZE_TARGET = new ConcurrentHashMap<>();
  private static final Map<UUID, Integer> GAZE_HELD = new ConcurrentHashMap<>();

  public static boolean unlocked(PowerData data) {
    return data.masteryLevel() >= UNLOCK;
  }

  /** True while a player is mid-lock (held > 0, not yet complete). */
  public static boolean analyzing(ServerPlayer player) {
    int held = GAZE_HELD.getOrDefault(player.getUUID(), 0);
    return held > 0 && held < GAZE_TICKS;
  }

  /** Advances (or resets) the gaze lock for {@code player}. */
  public static void tick(ServerPlayer player, PowerData data) {
    // Death, leaving the suit or lacking mastery drops any partial lock.
    if (!player.isAlive() || !ExoSuit.isSuited(player) || !unlocked(data)) {
      reset(player);
      return;
    }
    LivingEntity looked = AimUtil.aimedLivingEntity(player, GAZE_RANGE, e -> ExoTags.taggable(e, player));
    // A single tick with no valid target clears progress entirely.
    if (looked == null) {
      reset(player);
      return;
    }
    UUID id = player.getUUID();
    // A new target restarts the count at 1, so this sighting counts. The lock completes on the
    // 20th consecutive tick.
    if (!looked.getUUID().equals(GAZE_TARGET.get(id))) {
      // Fresh target: the lock starts counting from this very sighting.
      GAZE_TARGET.put(id, looked.getUUID());
      GAZE_HELD.put(id, 1);
      return;
    }
    // Held clamps at GAZE_TICKS, so tag() is called again on every tick the gaze stays on a locked
    // target. While clamped, analyzing() returns false.
    int held = Math.min(GAZE_TICKS, GAZE_HELD.getOrDefault(id, 0) + 1);
    GAZE_HELD.put(id, held);
    if (held >= GAZE_TICKS) {
      ExoTags.tag(player, looked);
    }
  }

  private static void reset(ServerPlayer player) {
    GAZE_TARGET.remove(player.getUUID());
    GAZE_HELD.remove(player.getUUID());
  }

  public static void clear(ServerPlayer player) {
    reset(player);
  }
}
