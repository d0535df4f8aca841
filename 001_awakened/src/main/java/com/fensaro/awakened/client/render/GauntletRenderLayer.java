/*
 * Draws a cuff on both arms of the local player's model, only while that player has the spider
 * power, owns the gauntlets and has not hidden them. Each frame the visibility test runs first.
 * Then one cuff part is drawn twice from a single vertex buffer, each time attached to a different
 * arm through its own push and pop of the pose stack.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.client.ClientPowerState;
import com.fensaro.awakened.client.SpiderClientState;
import com.fensaro.awakened.core.AwId;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/** Draws the web gauntlets as a cuff on each arm of the local player, while the spider power is
 *  active, the gauntlets are owned and the accessory is set to be shown. */
public final class GauntletRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * The one texture both cuffs are drawn with.
     */
    private static final ResourceLocation TEXTURE = AwId.of("textures/entity/web_gauntlets.png");

    /**
     * The single cuff part, drawn once per arm with a different arm transform each time.
     */
    private final ModelPart cuff;

    public GauntletRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
                               ModelPart root) {
        super(parent);
        // The root part passed in must contain a child named "cuff".
        this.cuff = root.getChild("cuff");
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Own player only.
        if (player != Minecraft.getInstance().player) return;
        // The checks short-circuit, so the accessory setting is only read once the player has the
        // spider power and owns the gauntlets.
        boolean show = "spider".equals(ClientPowerState.get().powerId()) && SpiderClientState.hasGauntlets()
            && com.fensaro.awakened.client.AccessoryVisibility.of(player).shows("gauntlets", com.fensaro.awakened.content.AwakenedItems.WEB_GAUNTLETS.get());
        if (!show) return;

        // One buffer serves both cuffs. With the no-cull cutout type, faces seen from behind are
        // drawn too.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        // Without this push and its pop, the left cuff would start from the right arm's transform
        // instead of the layer's base pose.
        poseStack.pushPose();
        // translateAndRotate moves the pose to the arm's joint and applies the arm's rotation,
        // so the cuff follows the arm.
        getParentModel().rightArm.translateAndRotate(poseStack);
        cuff.render(poseStack, vc, packedLight, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // Starts again from the layer's base pose, so the left arm's transform is not stacked on
        // the right arm's.
        poseStack.pushPose();
        getParentModel().leftArm.translateAndRotate(poseStack);
        cuff.render(poseStack, vc, packedLight, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }
}
