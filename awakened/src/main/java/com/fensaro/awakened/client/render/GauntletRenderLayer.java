package com.fensaro.awakened.client.render;

import com.fensaro.awakened.core.AwId;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.player.PlayerModelType;

/**
 * The gauntlet bands: a cuff drawn around each of the player's wrists, following the arms and narrowed for slim
 * player models.
 */
public final class GauntletRenderLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    /** Whether the player wears the gauntlets. */
    public static final ContextKey<Boolean> GAUNTLETS = new ContextKey<>(AwId.of("web_gauntlets"));

    private static final Identifier TEXTURE = AwId.of("textures/entity/web_gauntlets.png");

    private final ModelPart cuff;

    public GauntletRenderLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent, ModelPart root) {
        super(parent);
        // The root passed in must contain a part named "cuff"; the same part is drawn once per
        // arm.
        this.cuff = root.getChild("cuff");
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector nodeCollector, int packedLight, AvatarRenderState renderState, float yRot, float xRot) {
        Boolean worn = renderState.getRenderData(GAUNTLETS);
        // Absent data counts as not worn.
        if (worn == null || !worn) {
            return;
        }
        RenderType renderType = RenderTypes.entityCutoutNoCull(TEXTURE);
        boolean slim = renderState.skin.model() == PlayerModelType.SLIM;
        // Centre each cuff over its own arm: 1px off the arm's pivot for the wide model, 0.5px for the slim one.
        float armCentre = slim ? 0.5F : 1.0F;
        // Slim arms are narrower, so the cuff is squeezed on x to fit them.
        float slimXScale = slim ? 0.8F : 1.0F;

        PlayerModel model = getParentModel();

        // Each arm gets its own push and pop so the right arm's transform does not carry into the
        // left.
        poseStack.pushPose();
        model.rightArm.translateAndRotate(poseStack);
        // Pixels divided by 16 give blocks; the right cuff moves toward -x and the left toward +x,
        // mirroring each other.
        poseStack.translate(-armCentre / 16.0F, 0.0F, 0.0F);
        // Scaling after the offset narrows only the cuff about its shifted centre, leaving the
        // offset itself unscaled.
        poseStack.scale(slimXScale, 1.0F, 1.0F);
        nodeCollector.submitModelPart(cuff, poseStack, renderType, packedLight, OverlayTexture.NO_OVERLAY, null);
        poseStack.popPose();

        poseStack.pushPose();
        model.leftArm.translateAndRotate(poseStack);
        poseStack.translate(armCentre / 16.0F, 0.0F, 0.0F);
        poseStack.scale(slimXScale, 1.0F, 1.0F);
        nodeCollector.submitModelPart(cuff, poseStack, renderType, packedLight, OverlayTexture.NO_OVERLAY, null);
        poseStack.popPose();
    }
}
