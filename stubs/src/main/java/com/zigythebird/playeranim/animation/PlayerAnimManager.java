package com.zigythebird.playeranim.animation;

/** Stand-in for com.zigythebird.playeranim.animation.PlayerAnimManager, the host's class of that name: only what the mod calls. */
public class PlayerAnimManager {
}
