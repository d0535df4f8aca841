package com.fensaro.awakened.content.command.vocab;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The trigger of a rule: whether the rule is live for the caster right now.
 */
public interface Trigger extends Word {
  @Override
  default String category() {
    return "trigger";
  }

  /**
   * This is the server-side check for whether the rule is live for this caster right now.
   */
  boolean live(ServerPlayer caster);

  /** The caster postures this trigger depends on; none by default. */
  default java.util.Set<Posture> postures() {
    // The default returns an immutable empty set, meaning the trigger depends on no posture.
    return java.util.Set.of();
  }

  default void observe(ServerPlayer caster) {
  }

  /** The caster hit {@code victim}. */
  default void onCasterHit(ServerPlayer caster, net.minecraft.world.entity.LivingEntity victim) {
  }

  /** The caster killed {@code victim}. */
  default void onCasterKill(ServerPlayer caster, net.minecraft.world.entity.LivingEntity victim) {
  }

  /** Drops what this trigger remembers about one caster. */
  default void forget(java.util.UUID casterId) {
  }

  /** Drops what this trigger remembers about every caster. */
  default void forgetAll() {
  }
  /**
   * Client-side counterpart of live(). It defaults to true, so the client treats a trigger as live
   * unless the trigger overrides this.
   */
  default boolean liveOnClient(Player caster) {
    return true;
  }
}
