package com.zigythebird.playeranimcore.animation.layered;

/** Stand-in for com.zigythebird.playeranimcore.animation.layered.IAnimation, the host's class of that name: only what the mod calls. */
public interface IAnimation {
}
