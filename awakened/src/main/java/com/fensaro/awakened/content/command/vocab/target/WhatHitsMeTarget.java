/*
 * Declares the HITS_ME kind at unlock level 5 and weight 1.2. It overrides no select method, so
 * its selection comes from the Target interface's default.
 */
package com.fensaro.awakened.content.command.vocab.target;

import com.fensaro.awakened.content.command.vocab.Target;
import com.fensaro.awakened.content.command.vocab.TargetKind;

/**
 * Whatever landed a blow on the caster.
 */
public final class WhatHitsMeTarget implements Target {
    @Override public String id() { return "what_hits_me"; }
    @Override public int unlockLevel() { return 5; }
    @Override public double defaultWeight() { return 1.2; }
    @Override public TargetKind kind() { return TargetKind.HITS_ME; }
}
