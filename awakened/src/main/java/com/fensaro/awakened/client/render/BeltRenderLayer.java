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

/** Relic Belt: a band on the player's body carrying up to three tinted relic gems. */
public final class BeltRenderLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    /** Presence key: true when the belt is drawn. */
    public static final ContextKey<Boolean> BELT = new ContextKey<>(AwId.of("relic_belt"));
    /** Render colour key: an int[] of gem tints, in belt order. */
    public static final ContextKey<int[]> RELIC_COLORS = new ContextKey<>(AwId.of("relic_colors"));

    private static final Identifier TEXTURE = AwId.of("textures/entity/relic_belt.png");

    private final ModelPart band;
    private final ModelPart[] gems;

    public BeltRenderLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent, ModelPart root) {
        super(parent);
        this.band = root.getChild("band");
        // The belt always has exactly three gem slots. The model root must define band and
        // gem(0..2) children.
        this.gems = new ModelPart[3];
        for (int i = 0; i < gems.length; i++) {
            gems[i] = root.getChild(BeltModel.gem(i));
        }
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector nodeCollector, int packedLight,
                       AvatarRenderState renderState, float yRot, float xRot) {
        Boolean wearing = renderState.getRenderData(BELT);
        // A missing key counts as not wearing the belt.
        if (wearing == null || !wearing) {
            return;
        }
        RenderType renderType = RenderTypes.entityCutoutNoCull(TEXTURE);
        // Follow the model's body part so the belt moves with it.
        poseStack.pushPose();
        ((PlayerModel) getParentModel()).body.translateAndRotate(poseStack);
        // The band is drawn untinted and appears whenever the belt is worn, even with no gem
        // colours.
        nodeCollector.submitModelPart(band, poseStack, renderType, packedLight, OverlayTexture.NO_OVERLAY, null);
        // One tint per gem; gems without a colour are not drawn.
        int[] colors = renderState.getRenderData(RELIC_COLORS);
        if (colors != null) {
            // Colour entries past the third are ignored, and a null array draws the band alone.
            for (int i = 0; i < gems.length && i < colors.length; i++) {
                nodeCollector.submitModelPart(gems[i], poseStack, renderType, packedLight,
                        OverlayTexture.NO_OVERLAY, null, colors[i], null);
            }
        }
        // This pop matches the push made before the body transform.
        poseStack.popPose();
    }
}
