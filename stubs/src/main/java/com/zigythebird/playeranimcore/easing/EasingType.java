package com.zigythebird.playeranimcore.easing;

/** Stand-in for com.zigythebird.playeranimcore.easing.EasingType, the host's class of that name: only what the mod calls. */
public class EasingType {
}
