/*
 * Declares the HIT kind at unlock level 2 and weight 1.2. It overrides no select method, so
 * selection falls to the Target interface's default.
 */
package com.fensaro.awakened.content.command.vocab.target;

import com.fensaro.awakened.content.command.vocab.Target;
import com.fensaro.awakened.content.command.vocab.TargetKind;

/**
 * Whatever the caster has struck.
 */
public final class WhatIHitTarget implements Target {
    @Override public String id() { return "what_i_hit"; }
    @Override public int unlockLevel() { return 2; }
    @Override public double defaultWeight() { return 1.2; }
    @Override public TargetKind kind() { return TargetKind.HIT; }
}
