package com.zigythebird.playeranimcore.easing;

/** Stand-in for com.zigythebird.playeranimcore.easing.EasingType: names of easing curves for clip transitions. */
public enum EasingType {
    LINEAR, EASE_IN_SINE, EASE_OUT_SINE, EASE_IN_OUT_SINE, EASE_IN_QUAD, EASE_OUT_QUAD, EASE_IN_OUT_QUAD,
    EASE_IN_CUBIC, EASE_OUT_CUBIC, EASE_IN_OUT_CUBIC
}
