package com.fensaro.awakened.mixin;

import com.fensaro.awakened.client.ExoSuitHide;
import com.fensaro.awakened.client.render.ExosavantSuitLayer;
import com.fensaro.awakened.content.exosavant.ExoPiece;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides a player's skin parts under their exosavant suit once the suit is nearly assembled, using the built-piece mask
 * from {@link com.fensaro.awakened.client.render.ExosavantSuitLayer} to pick the covered parts.
 */
@Mixin(PlayerModel.class)
public abstract class PlayerSuitHideMixin {

    /**
     * The full descriptor picks this setupAnim overload. TAIL lets vanilla finish setting part
     * visibility before covered parts are hidden.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V", at = @At("TAIL"))
    private void awakened$hideSkinUnderSuit(AvatarRenderState state, CallbackInfo ci) {
        // The render data is boxed and is null when the suit layer did not set it; null is treated
        // as unsuited.
        Boolean suited = state.getRenderData(ExosavantSuitLayer.SUITED);
        if (suited == null || !suited) return;
        Float assembly = state.getRenderData(ExosavantSuitLayer.ASSEMBLY);
        // Skin stays visible until assembly reaches 0.97, so it only disappears once the suit is
        // nearly complete.
        if (assembly == null || assembly < 0.97f) return;

        Integer maskBox = state.getRenderData(ExosavantSuitLayer.BUILT_MASK);
        int mask = (maskBox != null) ? maskBox : ExoPiece.ALL_MASK; // default: a full suit
        PlayerModel self = (PlayerModel)(Object)this;
        ExoSuitHide.hideCovered(self.head, self.hat, self.body, self.leftArm, self.rightArm,
                self.leftLeg, self.rightLeg, true, mask);
    }
}
