package com.fensaro.awakened.client.limitless;

import com.fensaro.awakened.client.AwakenedAnimations;
import com.fensaro.awakened.client.render.HydroHands;

import net.minecraft.world.entity.player.Player;

/** The arm angle Limitless casts place their hands by, in first or third person. */
public final class LimitlessArms {

    private LimitlessArms() {
    }

    /** Whether {@code player} is seen through their own eyes this frame. */
    public static boolean firstPerson(Player player) {
        return HydroHands.ownFirstPerson(player);
    }

    /** The arm pitch (degrees) of the casting arms: the first-person arms' follow, or the aimed third-person pose. */
    public static float armPitch(Player player, float partialTick, boolean firstPerson) {
        float pitch = player.getViewXRot(partialTick);
        return firstPerson ? AwakenedAnimations.firstPersonArmPitch(pitch)
                : AwakenedAnimations.aimedChannelArmPitch(player, pitch, player.isCrouching());
    }
}
