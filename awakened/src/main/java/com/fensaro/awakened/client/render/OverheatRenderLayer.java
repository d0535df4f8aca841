package com.fensaro.awakened.client.render;

import com.fensaro.awakened.core.AwId;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;

/**
 * Overheat glow — the player model redrawn with its skin texture in an
 * emissive translucent pass, tinted and faded in by heat level.
 */
public final class OverheatRenderLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    /** Render data: normalized heat (0 → 1), or absent when cold. */
    public static final ContextKey<Float> HEAT = new ContextKey<>(AwId.of("nuclear_heat"));

    /** Heat at or below this renders nothing. */
    private static final float MIN_VISIBLE = 0.05f;

    public OverheatRenderLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector nodeCollector, int packedLight,
                       AvatarRenderState renderState, float yRot, float xRot) {
        Float heat = renderState.getRenderData(HEAT);
        // A missing heat value and near-zero heat both skip the extra model pass.
        if (heat == null || heat <= MIN_VISIBLE) return;

        // the player's skin texture
        Identifier texture = renderState.skin.body().texturePath();
        // translucent emissive: fullbright, blended by the tint's alpha
        RenderType renderType = RenderTypes.entityTranslucentEmissive(texture);
        // The whole parent model is drawn a second time with the tint as its colour.
        nodeCollector.submitModel(getParentModel(), renderState, poseStack, renderType,
                packedLight, OverlayTexture.NO_OVERLAY, heatColor(heat), null, 0, null);
    }

    /** Translucent red → orange → pale yellow tint by heat; alpha rises with
     *  heat up to 0.9. */
    private static int heatColor(float heat) {
        float t = Mth.clamp(heat, 0f, 1f);
        // Alpha is heat × 0.9 of 255; for example heat 0.5 gives 114, and heat 1 gives 229.
        int a = (int) (Mth.clamp(t * 0.9f, 0f, 0.9f) * 255f);
        int r = 255;
        int g = (int) (40f + t * 200f);             // 40 → 240
        // Blue rises with t², so yellow appears late; at heat 0.5, green is 140 and blue is 68.
        int b = (int) (16f + t * t * 210f);         // 16 → 226
        return (a << 24) | (r << 16) | (g << 8) | Mth.clamp(b, 0, 255);
    }
}
