package com.fensaro.awakened.content.command.vocab;

import javax.annotation.Nullable;

/**
 * A contradiction found in a rule, named by an id. The id picks the translation keys for the note that
 * explains it and for the line that is said.
 */
public record Clash(String id) {
  public static final Clash ONLY_PLAYERS = new Clash("only_players");
  public static final Clash SNEAK_DISMOUNTS = new Clash("sneak_dismounts");
  public static final Clash NEVER_FIGHTS = new Clash("never_fights");
  public static final Clash SNEAK_SINKS = new Clash("sneak_sinks");
  public static final Clash NEEDS_MOVING = new Clash("needs_moving");
  public static final Clash STOPS_THE_FALL = new Clash("stops_the_fall");
  public static final Clash JUMPS_FROM_GROUND = new Clash("jumps_from_ground");
  public static final Clash CARRIES_YOU = new Clash("carries_you");

  /**
   * Keys are built from the id. For ONLY_PLAYERS the note key is
   * "awakened.command.clash.only_players" and the say key is
   * "awakened.command.clash.only_players.say".
   */
  private static final String PREFIX = "awakened.command.clash.";
  public String noteKey() {
    return PREFIX + id;
  }
  public String sayKey() {
    return PREFIX + id + ".say";
  }

  /**
   * The clash in a rule, or null if there is none.
   *
   * <p>A players-only effect on a target that does not name players clashes first. Otherwise the target
   * is asked, then the effect, then the trigger; the first answer wins.
   */
  @Nullable
  public static Clash of(Target target, Effect effect, Trigger trigger) {
    // This check runs before any word is asked, so it wins over whatever clash the target, effect
    // or trigger would report.
    if (effect.playersOnly() && !target.namesPlayers()) return ONLY_PLAYERS;

    // Each word receives all three words of the rule, itself included, so it can judge the whole
    // combination.
    Clash clash = target.clash(target, effect, trigger);
    if (clash == null) clash = effect.clash(target, effect, trigger);
    if (clash == null) clash = trigger.clash(target, effect, trigger);
    return clash;
  }
}
