package com.fensaro.awakened.content.command.vocab;

/**
 * Caster states a trigger can depend on.
 */

public enum Posture {
  /**
   * Trigger.postures() returns a set of these values, and by default that set is empty.
   */
  SNEAKING, STILL, AIRBORNE, FALLING
}
