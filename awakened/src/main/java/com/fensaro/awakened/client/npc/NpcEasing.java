/*
 * Turns an easing name into a function from progress 0..1 to eased progress. named handles the
 * string form used in clip files. of maps a few EasingType constants to those names, falls back to
 * a given name, and ends at identity.
 */
package com.fensaro.awakened.client.npc;

import com.zigythebird.playeranimcore.easing.EasingType;

import it.unimi.dsi.fastutil.floats.Float2FloatFunction;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;

/**
 * Named easings for the NPC clip sampler.
 */
final class NpcEasing {
    /**
     * The back-easing overshoot constant; 2.70158 in the formulas equals BACK + 1.
     */
    private static final float BACK = 1.70158f;

    private NpcEasing() {}

    /** The easing named by a clip, or null when the name is null or unknown. */
    @Nullable
    static Float2FloatFunction named(@Nullable String name) {
        if (name == null) return null;
        // Names must match exactly and are case-sensitive. Every curve returns 0 at t = 0 and 1 at
        // t = 1.
        return switch (name) {
            case "easeInSine" -> t -> 1f - Mth.cos(t * (float) Math.PI / 2f);
            case "easeOutSine" -> t -> Mth.sin(t * (float) Math.PI / 2f);
            case "easeInOutSine" -> t -> -(Mth.cos((float) Math.PI * t) - 1f) / 2f;
            case "easeInQuad" -> t -> t * t;
            case "easeOutQuad" -> t -> 1f - (1f - t) * (1f - t);
            case "easeInOutQuad" -> t -> t < 0.5f ? 2f * t * t : 1f - (-2f * t + 2f) * (-2f * t + 2f) / 2f;
            case "easeInCubic" -> t -> t * t * t;
            case "easeOutCubic" -> t -> 1f - (1f - t) * (1f - t) * (1f - t);
            case "easeInOutCubic" -> t -> t < 0.5f ? 4f * t * t * t : 1f - cube(-2f * t + 2f) / 2f;
            // The back curves leave the 0..1 range, so values go past their keys. For example,
            // easeInBack(0.5) is about -0.088.
            case "easeInBack" -> t -> t * t * (2.70158f * t - BACK);
            case "easeOutBack" -> t -> 1f + 2.70158f * cube(t - 1f) + BACK * (t - 1f) * (t - 1f);
            default -> null;
        };
    }

    /** The easing for {@code type}, else {@code fallback}, else linear (never null). */
    static Float2FloatFunction of(@Nullable EasingType type, String fallback) {
        // A null type, or any constant not listed here, uses the fallback name.
        String name = type == EasingType.EASE_OUT_QUAD ? "easeOutQuad"
                : type == EasingType.EASE_IN_QUAD ? "easeInQuad"
                : type == EasingType.EASE_IN_OUT_QUAD ? "easeInOutQuad"
                : type == EasingType.EASE_IN_OUT_SINE ? "easeInOutSine"
                : type == EasingType.EASE_OUT_SINE ? "easeOutSine"
                : type == EasingType.EASE_OUT_CUBIC ? "easeOutCubic"
                : type == EasingType.EASE_IN_OUT_CUBIC ? "easeInOutCubic" : fallback;
        Float2FloatFunction f = named(name);
        // An unknown fallback name gives linear easing, so callers never receive null.
        return f == null ? t -> t : f;
    }

    private static float cube(float v) {
        return v * v * v;
    }
}
