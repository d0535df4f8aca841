package com.zigythebird.playeranimcore.bones;

/** Stand-in for com.zigythebird.playeranimcore.bones.PlayerAnimBone, the host's class of that name: only what the mod calls. */
public class PlayerAnimBone {
}
