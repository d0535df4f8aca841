/*
 * Holds the three registries of command words (targets, effects and triggers), each a
 * LinkedHashMap keyed by word id and filled once by the static block when the class loads. Every
 * registration passes through put, so a repeated id throws an IllegalStateException during class
 * loading. Lookups by id return null for unknown ids. The collection views keep registration order
 * and reject changes, and all() copies targets, effects and triggers, in that order, into a new
 * list.
 */
package com.fensaro.awakened.content.command.vocab;

import com.fensaro.awakened.content.command.vocab.effect.BleedsEffect;
import com.fensaro.awakened.content.command.vocab.effect.BreathesWaterEffect;
import com.fensaro.awakened.content.command.vocab.effect.BurnsEffect;
import com.fensaro.awakened.content.command.vocab.effect.CannotHurtMeEffect;
import com.fensaro.awakened.content.command.vocab.effect.CannotMoveEffect;
import com.fensaro.awakened.content.command.vocab.effect.DigsFasterEffect;
import com.fensaro.awakened.content.command.vocab.effect.ExplodesEffect;
import com.fensaro.awakened.content.command.vocab.effect.FeelsMyPainEffect;
import com.fensaro.awakened.content.command.vocab.effect.GathersEffect;
import com.fensaro.awakened.content.command.vocab.effect.GlowsEffect;
import com.fensaro.awakened.content.command.vocab.effect.HurtsWhenItMovesEffect;
import com.fensaro.awakened.content.command.vocab.effect.IsFragileEffect;
import com.fensaro.awakened.content.command.vocab.effect.IsLitUpEffect;
import com.fensaro.awakened.content.command.vocab.effect.IsPulledEffect;
import com.fensaro.awakened.content.command.vocab.effect.IsPushedEffect;
import com.fensaro.awakened.content.command.vocab.effect.IsStrongerEffect;
import com.fensaro.awakened.content.command.vocab.effect.IsUnseenEffect;
import com.fensaro.awakened.content.command.vocab.effect.IsWeakerEffect;
import com.fensaro.awakened.content.command.vocab.effect.JumpsHigherEffect;
import com.fensaro.awakened.content.command.vocab.effect.LandsSoftlyEffect;
import com.fensaro.awakened.content.command.vocab.effect.MovesAtEffect;
import com.fensaro.awakened.content.command.vocab.effect.MovesWhereILookEffect;
import com.fensaro.awakened.content.command.vocab.effect.ReachesFurtherEffect;
import com.fensaro.awakened.content.command.vocab.effect.RegeneratesEffect;
import com.fensaro.awakened.content.command.vocab.effect.ReturnsHereEffect;
import com.fensaro.awakened.content.command.vocab.effect.SeesInTheDarkEffect;
import com.fensaro.awakened.content.command.vocab.effect.SwapsWithMeEffect;
import com.fensaro.awakened.content.command.vocab.effect.WalksOnFluidsEffect;
import com.fensaro.awakened.content.command.vocab.effect.WeighsATonEffect;
import com.fensaro.awakened.content.command.vocab.effect.WeighsNothingEffect;
import com.fensaro.awakened.content.command.vocab.target.MeTarget;
import com.fensaro.awakened.content.command.vocab.target.MobsNearMeTarget;
import com.fensaro.awakened.content.command.vocab.target.WhatHitsMeTarget;
import com.fensaro.awakened.content.command.vocab.target.WhatIHitTarget;
import com.fensaro.awakened.content.command.vocab.target.WhatILookAtTarget;
import com.fensaro.awakened.content.command.vocab.target.WhatIRideTarget;
import com.fensaro.awakened.content.command.vocab.target.WhatTargetsMeTarget;
import com.fensaro.awakened.content.command.vocab.trigger.AfterIKillTrigger;
import com.fensaro.awakened.content.command.vocab.trigger.AlwaysTrigger;
import com.fensaro.awakened.content.command.vocab.trigger.AtNightTrigger;
import com.fensaro.awakened.content.command.vocab.trigger.BelowHalfHealthTrigger;
import com.fensaro.awakened.content.command.vocab.trigger.JustAfterIHitTrigger;
import com.fensaro.awakened.content.command.vocab.trigger.UndergroundTrigger;
import com.fensaro.awakened.content.command.vocab.trigger.WhileAirborneTrigger;
import com.fensaro.awakened.content.command.vocab.trigger.WhileFallingTrigger;
import com.fensaro.awakened.content.command.vocab.trigger.WhileSneakingTrigger;
import com.fensaro.awakened.content.command.vocab.trigger.WhileSprintingTrigger;
import com.fensaro.awakened.content.command.vocab.trigger.WhileStandingStillTrigger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The three vocabularies - targets, effects and triggers - keyed by word id in registration order.
 */
public final class Vocabulary {
  /**
   * Only static members are used, so the class is never instantiated.
   */
  private Vocabulary() {
  }

  /**
   * LinkedHashMap keeps insertion order, so targets(), effects(), triggers() and all() list words
   * in the order the static block registers them. These field initializers sit above the static
   * block, so the maps exist before it fills them; moving the block above them would hit null
   * maps.
   */
  private static final Map<String, Target> TARGETS = new LinkedHashMap<>();
  private static final Map<String, Effect> EFFECTS = new LinkedHashMap<>();
  private static final Map<String, Trigger> TRIGGERS = new LinkedHashMap<>();
  /**
   * Each word is filed under its own id(), so the id a word reports is the key used by
   * target(String).
   */
  private static void target(Target word) {
    put(TARGETS, word.id(), word);
  }
  private static void effect(Effect word) {
    put(EFFECTS, word.id(), word);
  }
  private static void trigger(Trigger word) {
    put(TRIGGERS, word.id(), word);
  }
  /**
   * Map.put returns the value it replaced, so a non-null result means the id was already taken. By
   * then the new word has already overwritten the old one, but the exception stops class loading
   * anyway.
   */
  private static <T> void put(Map<String, T> book, String id, T word) {
    if (book.put(id, word)!= null) {
      throw new IllegalStateException("Duplicate Command word id '" + id + "'");
    }
  }

  /**
   * This is an exact, case-sensitive key match, and any id not registered gives null.
   */
  @Nullable
  public static Target target(String id) {
    return TARGETS.get(id);
  }
  /**
   * This behaves the same as the target lookup: unknown ids give null.
   */
  @Nullable
  public static Effect effect(String id) {
    return EFFECTS.get(id);
  }
  /** The trigger with this id; a null or empty id means {@code always}. */
  @Nullable
  public static Trigger trigger(@Nullable String id) {
    // A null or empty id is read as "always", so trigger(null) and trigger("") both return
    // whatever trigger is registered under that id. Any other unknown id, such as "sometimes",
    // falls through to TRIGGERS.get and gives null.
    return id == null || id.isEmpty() ? TRIGGERS.get("always") : TRIGGERS.get(id);
  }
  /**
   * This returns a read-only view over the map rather than a copy, and callers get an
   * UnsupportedOperationException if they try to change it.
   */
  public static java.util.Collection<Target> targets() {
    return Collections.unmodifiableCollection(TARGETS.values());
  }
  public static Collection<Effect> effects() {
    return Collections.unmodifiableCollection(EFFECTS.values());
  }
  public static Collection<Trigger> triggers() {
    return Collections.unmodifiableCollection(TRIGGERS.values());
  }

  /**
   * The list is sized to the exact total. With the 7 targets, 30 effects and 11 triggers
   * registered below, that is 48 slots. The caller owns the list, and changing it leaves the
   * registries untouched.
   */
  public static List<Word> all() {
    List<Word> words = new ArrayList<>(TARGETS.size() + EFFECTS.size() + TRIGGERS.size());
    words.addAll(TARGETS.values());
    words.addAll(EFFECTS.values());
    words.addAll(TRIGGERS.values());
    return words;
  }

  static {
    // The order of these calls sets the listing order within each category. Adding a word means
    // adding a call here with an id not used before in its category.
    target(new MeTarget());
    target(new WhatIRideTarget());
    target(new WhatIHitTarget());
    target(new WhatILookAtTarget());
    target(new WhatHitsMeTarget());
    target(new WhatTargetsMeTarget());
    target(new MobsNearMeTarget());
    effect(new SeesInTheDarkEffect());
    effect(new BreathesWaterEffect());

    effect(new LandsSoftlyEffect());
    effect(new IsLitUpEffect());
    effect(new JumpsHigherEffect());
    effect(new DigsFasterEffect());
    effect(new BurnsEffect());
    effect(new GlowsEffect());
    effect(new GathersEffect());
    effect(new MovesAtEffect());
    effect(new IsStrongerEffect());
    effect(new ReachesFurtherEffect());
    effect(new SwapsWithMeEffect());
    effect(new WeighsNothingEffect());
    effect(new CannotMoveEffect());
    effect(new IsWeakerEffect());
    effect(new WalksOnFluidsEffect());
    effect(new RegeneratesEffect());
    effect(new IsPushedEffect());
    effect(new IsPulledEffect());
    effect(new WeighsATonEffect());
    effect(new BleedsEffect());
    effect(new HurtsWhenItMovesEffect());
    effect(new IsFragileEffect());
    effect(new ExplodesEffect());
    effect(new IsUnseenEffect());
    effect(new ReturnsHereEffect());
    effect(new MovesWhereILookEffect());
    effect(new FeelsMyPainEffect());
    effect(new CannotHurtMeEffect());
    // trigger(String) maps a null or empty id to the "always" entry, so that lookup depends on a
    // trigger registered under that id in this block.
    trigger(new AlwaysTrigger());
    trigger(new WhileSneakingTrigger());
    trigger(new WhileAirborneTrigger());
    trigger(new WhileSprintingTrigger());
    trigger(new UndergroundTrigger());
    trigger(new WhileFallingTrigger());
    trigger(new WhileStandingStillTrigger());
    trigger(new JustAfterIHitTrigger());
    trigger(new AtNightTrigger());
    trigger(new AfterIKillTrigger());
    trigger(new BelowHalfHealthTrigger());
  }
}
