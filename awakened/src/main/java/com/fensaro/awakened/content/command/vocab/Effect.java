package com.fensaro.awakened.content.command.vocab;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * An effect word: what a rule does to the bodies it reaches.
 */
public interface Effect extends Word {
  @Override
  default String category() {
    return "effect";
  }
  double defaultWeight();

  /** Applies the effect to {@code target}. */
  boolean apply(ServerPlayer caster, LivingEntity target, int level, int ticks);

  /**
   * Does nothing by default.
   */
  default void release(LivingEntity target) {
  }

  default void forget(java.util.UUID bodyId) {
  }

  default boolean supports(TargetKind kind) {
    return true;
  }

  /** Applies only to players; see {@link #appliesTo(LivingEntity)}. */
  default boolean playersOnly() {
    return false;
  }

  /** Whether this effect can act on this particular body. */
  default boolean appliesTo(LivingEntity body) {
    // When playersOnly() is false, every body qualifies. When it is true, only Player instances
    // do.
    return !playersOnly() || body instanceof Player;
  }

  default boolean actsThroughBlows() {
    return false;
  }

  /** Multiplier on the cost of using this effect with a target of the given kind. */
  default double costFactor(TargetKind kind) {
    return 1.0;
  }

  default boolean hasLevel() {
    return false;
  }

  default boolean instant() {
    return false;
  }

  default int repeatTicks() {
    return 0;
  }

  /** Translation key of the unit shown behind the effect's number. */
  default String numberUnit() {
    return "awakened.command.unit.level";
  }

  /** The effect's number, shown with its unit. */
  default Component numberText(int number) {
    // The number is passed as the translation argument of the unit key, for example
    // "awakened.command.unit.level" with 3.
    return Component.translatable(numberUnit(), number);
  }

  /** How long the effect lasts on {@code target}; by default the written value as is. */
  default int durationTicks(LivingEntity target, int written) {
    // The default ignores the target, so every body gets the written duration.
    return written;
  }

  default boolean nullifiesDamageToCaster() {
    return false;
  }

  default boolean hostile() {
    // Effects count as hostile unless they override this.
    return true;
  }

  default boolean sharesCasterDamage() {
    return false;
  }

  /** Multiplier on the damage the target takes. */
  default float incomingDamageMultiplier(int level) {
    // The default of 1f leaves incoming damage unchanged.
    return 1f;
  }

  default void forgetAllBodies() {
  }
}
