package com.zigythebird.playeranim.accessors;

import com.zigythebird.playeranim.animation.AvatarAnimManager;

/** Stand-in for com.zigythebird.playeranim.accessors.IAvatarAnimationState: what the library adds to an avatar's render state. */
public interface IAvatarAnimationState {
    AvatarAnimManager playerAnimLib$getAnimManager();

    void playerAnimLib$setAnimManager(AvatarAnimManager manager);

    boolean playerAnimLib$isFirstPersonPass();

    void playerAnimLib$setFirstPersonPass(boolean firstPersonPass);
}
