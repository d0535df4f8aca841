package com.fensaro.awakened.content.command.vocab;

import java.util.Collection;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Target - what will be affected by the rule.
 */
public interface Target extends Word {
  @Override
  default String category() {
    return "target";
  }

  double defaultWeight();
  TargetKind kind();

  /** The entities this target picks for the rule; none by default. */
  default Collection<LivingEntity> select(ServerPlayer caster, RuleContext ctx) {
    // The default returns an immutable empty list, so a target that does not override this reaches
    // no entities.
    return List.of();
  }

  default boolean usesRadius() {
    // By default only NEAR targets use the rule's radius.
    return kind() == TargetKind.NEAR;
  }

  /** Whether this target can name players. */
  default boolean namesPlayers() {
    return true;
  }

  default boolean repeatsInstantWords() {
    return kind() == TargetKind.NEAR;
  }

  default boolean carriesCaster() {
    return false;
  }

  default boolean movesWithCaster() {
    // SELF targets, and targets that carry the caster, both count as moving with the caster.
    return kind() == TargetKind.SELF || carriesCaster();
  }

  default boolean allowsInfinite() {
    // GAZE is the only kind that lands by select, so by default only GAZE targets refuse infinite.
    return !kind().landsBySelect();
  }

  default boolean sparesOwnSide() {
    return false;
  }
}
