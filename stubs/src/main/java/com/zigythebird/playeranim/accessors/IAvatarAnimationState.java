package com.zigythebird.playeranim.accessors;

/** Stand-in for com.zigythebird.playeranim.accessors.IAvatarAnimationState, the host's class of that name: only what the mod calls. */
public class IAvatarAnimationState {
}
