package com.zigythebird.playeranimcore.animation.layered.modifier;

/** Stand-in for com.zigythebird.playeranimcore.animation.layered.modifier.AdjustmentModifier, the host's class of that name: only what the mod calls. */
public class AdjustmentModifier {
    public static class PartModifier {
    }
}
