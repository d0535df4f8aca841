package com.zigythebird.playeranim.animation;

import net.minecraft.world.entity.Avatar;

/** Stand-in for com.zigythebird.playeranim.animation.PlayerAnimManager: the animation manager of a player. */
public class PlayerAnimManager extends AvatarAnimManager {
    public PlayerAnimManager(Avatar avatar) {
        super(avatar);
    }
}
