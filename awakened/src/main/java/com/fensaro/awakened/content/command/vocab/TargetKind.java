package com.fensaro.awakened.content.command.vocab;

/**
 * How targets are chosen.
 */
public enum TargetKind {
  /** The caster. */
  SELF,

  /** What the caster hits. */
  HIT,

  /** What hits the caster. */
  HITS_ME,

  /** What the caster looks at. */
  GAZE,

  /** Living things around the caster. */
  NEAR;

  /**
   * HIT, HITS_ME and GAZE land, while SELF and NEAR do not.
   */
  public boolean lands() {
    return this == HIT || this == HITS_ME || this == GAZE;
  }

  /**
   * This is a subset of lands(): only GAZE lands through select.
   */
  public boolean landsBySelect() {
    return this == GAZE;
  }
}
