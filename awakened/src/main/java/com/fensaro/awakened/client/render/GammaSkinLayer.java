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
 * Tints a player by their Gamma rage. Above a small threshold, an extra translucent pass over the player model is
 * drawn with the player's own skin texture; as the rage rises it grows more opaque and deepens from a pale to a
 * saturated green.
 */
public final class GammaSkinLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    /** The render-data key carrying the player's rage fraction. */
    public static final ContextKey<Float> GAMMA_RAGE = new ContextKey<>(AwId.of("gamma_rage"));

    /**
     * Rage at or below this draws no pass at all; just above it, alpha starts near zero.
     */
    private static final float MIN_VISIBLE = 0.08F;
    /**
     * Caps the pass below full opacity: at full rage alpha is (int)(0.86 * 255) = 219.
     */
    private static final float MAX_ALPHA = 0.86F;
    /** Tint at the lowest visible rage: a pale green (166,222,116). */
    private static final int TINT_LOW = 0x00A6DE74;
    /** Tint at full rage: a saturated green (84,184,36). */
    private static final int TINT_FULL = 0x0054B824;

    public GammaSkinLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector nodeCollector, int packedLight, AvatarRenderState renderState, float yRot, float xRot) {
        Float age = renderState.getRenderData(GAMMA_RAGE);
        // Missing render data counts as zero rage, so no pass is drawn.
        float rage = age == null ? 0.0F : age;
        if (rage <= MIN_VISIBLE) {
            return;
        }
        Identifier texture = renderState.skin.body().texturePath();
        RenderType renderType = RenderTypes.entityTranslucent(texture);
        nodeCollector.submitModel(getParentModel(), renderState, poseStack, renderType, packedLight, OverlayTexture.NO_OVERLAY, skinColor(rage), null, 0, null);
    }

    /** Alpha and RGB both follow an eased fraction of the rage above the visibility threshold. */
    private static int skinColor(float rage) {
        // Example: rage 0.54 gives t = 0.46 / 0.92 = 0.5, e = 0.75, alpha = (int)(0.75 * 0.86 *
        // 255) = 164, red = (int)lerp(0.75, 166, 84) = 104. The clamp holds rage above 1 at full
        // tint.
        float t = Mth.clamp((rage - MIN_VISIBLE) / (1 - MIN_VISIBLE), 0, 1);
        float e = t * (2 - t); // quadratic ease-out: starts fast, settles
        int a = (int) (e * MAX_ALPHA * 255.0F);
        int r = (int) Mth.lerp(e, (TINT_LOW >> 16) & 0xFF, (TINT_FULL >> 16) & 0xFF);
        int g = (int) Mth.lerp(e, (TINT_LOW >> 8) & 0xFF, (TINT_FULL >> 8) & 0xFF);
        int b = (int) Mth.lerp(e, TINT_LOW & 0xFF, TINT_FULL & 0xFF);
        // Packed as ARGB; an alpha above 127 sets the sign bit, which is expected for this layout.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
