/*
 * Draws nothing; each submit hands HeadAnchor the model's head transform for this frame, keyed by
 * the render state's id.
 */
package com.fensaro.awakened.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/**
 * Draws nothing: records where the model's head part sits this frame, for {@link HeadAnchor}.
 */
public final class HeadAnchorLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    public HeadAnchorLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector nodeCollector, int packedLight,
            AvatarRenderState renderState, float yRot, float xRot) {
        // Push and pop keep the head transform from leaking into the layers drawn after this one.
        poseStack.pushPose();
        getParentModel().head.translateAndRotate(poseStack);
        // After translateAndRotate, this matrix maps the head part's local space into the frame's
        // render space.
        HeadAnchor.sample(renderState.id, poseStack.last().pose());
        poseStack.popPose();
    }
}
