package com.zigythebird.playeranim.accessors;

import com.zigythebird.playeranim.animation.PlayerAnimManager;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import net.minecraft.resources.Identifier;

/** Stand-in for com.zigythebird.playeranim.accessors.IAnimatedPlayer: what the library adds to a player. */
public interface IAnimatedPlayer {
    PlayerAnimManager playerAnimLib$getAnimManager();

    default IAnimation playerAnimLib$getAnimation(Identifier layer) {
        return playerAnimLib$getAnimManager().getLayer(layer);
    }
}
