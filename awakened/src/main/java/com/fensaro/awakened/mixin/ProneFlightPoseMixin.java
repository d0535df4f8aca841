package com.fensaro.awakened.mixin;

import com.fensaro.awakened.core.ProneFlight;

import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class ProneFlightPoseMixin {

    @Shadow
    protected abstract boolean canPlayerFitWithinBlocksAndEntitiesWhen(Pose pose);

    /**
     * Puts the player into the prone-flight pose while prone flight holds and the pose fits
     * within blocks and entities, skipping vanilla's pose choice; otherwise vanilla chooses.
     */
    @Inject(method = "updatePlayerPose", at = @At("HEAD"), cancellable = true)
    private void awakened$proneFlightPose(CallbackInfo ci) {
        Player self = (Player) (Object) this;

        if (self.getForcedPose() != null) {
            // a forced pose takes precedence
            return;
        }

        if (!ProneFlight.holds(self)) {
            // not the magic's to set — let vanilla choose
            return;
        }

        // When the prone pose would collide, nothing is cancelled, so vanilla picks a pose that
        // fits instead of leaving the player stuck.
        if (canPlayerFitWithinBlocksAndEntitiesWhen(ProneFlight.POSE)) {
            self.setPose(ProneFlight.POSE);
            // Cancelling stops vanilla's pose choice, which would otherwise overwrite the pose
            // just set.
            ci.cancel();
        }
    }
}
