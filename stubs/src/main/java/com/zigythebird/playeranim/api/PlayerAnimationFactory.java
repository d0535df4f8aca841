package com.zigythebird.playeranim.api;

/** Stand-in for com.zigythebird.playeranim.api.PlayerAnimationFactory, the host's class of that name: only what the mod calls. */
public class PlayerAnimationFactory {
}
