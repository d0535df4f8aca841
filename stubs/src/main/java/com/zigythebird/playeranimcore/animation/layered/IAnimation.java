package com.zigythebird.playeranimcore.animation.layered;

import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

/** Stand-in for com.zigythebird.playeranimcore.animation.layered.IAnimation: a layer that can move the player's bones. */
public interface IAnimation {
    boolean isActive();

    default PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
        return bone;
    }

    default FirstPersonMode getFirstPersonMode() {
        return FirstPersonMode.NONE;
    }
}
