/*
 * Tints the Sentinel model with a translucent emissive glow whose colour and opacity come from the
 * absorbed-power bitmask in the render state. submit skips drawing when no bit is set. Otherwise
 * blendedGlow turns the mask, age, escalation and action into one ARGB colour that is passed to
 * submitModel.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.entity.sentinel.AbsorbedPower;
import com.fensaro.awakened.core.AwId;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/** Emissive render layer for Sentinel absorbed powers **/
public final class SentinelGlowLayer extends RenderLayer<SentinelRenderState, SentinelModel> {

    private static final Identifier GLOW = AwId.of("textures/entity/sentinel_glow.png");

    public SentinelGlowLayer(RenderLayerParent<SentinelRenderState, SentinelModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector nodeCollector, int packedLight,
            SentinelRenderState state, float yRot, float xRot) {
        int mask = state.absorbedMask;
        if (mask == 0) {
            return;
        }
        int color = blendedGlow(mask, state.ageInTicks, state.escalation, state.action);

        RenderType renderType = RenderTypes.entityTranslucentEmissive(GLOW);
        nodeCollector.submitModel(getParentModel(), state, poseStack, renderType, packedLight,
                OverlayTexture.NO_OVERLAY, color, null);
    }

    /** Average tint of all absorbed powers, alpha scaled by count/stage/pulse/fire. */
    private static int blendedGlow(int mask, float ageInTicks, byte escalation, byte action) {
        // The channel sums are divided by n afterwards, giving the plain average of every matching
        // power's RGB. For example, 0xFF0000 and 0x0000FF average to r=127, g=0, b=127.
        long r = 0;
        long g = 0;
        long b = 0;
        int n = 0;
        for (AbsorbedPower power : AbsorbedPower.values()) {
            if ((mask & power.bit()) != 0) {
                int c = power.glowColor();
                r += (c >> 16) & 0xFF;
                g += (c >> 8) & 0xFF;
                b += c & 0xFF;
                n++;
            }
        }
        // A nonzero mask whose bits match no power lands here and yields a fully transparent 0.
        if (n == 0) {
            return 0;
        }
        r /= n;
        g /= n;
        b /= n;

        float pulse = 0.8F + 0.2F * Mth.sin(ageInTicks * 0.18F);
        // Two powers at escalation 1 give load 0.48. At the top of the 0.6..1.0 pulse that is
        // alpha 0.48 and a=122, or 0.63 and a=160 while firing. The 0.80 cap keeps a at or below
        // 204.
        float load = Mth.clamp(0.40F + n * 0.04F + (escalation - 1) * 0.08F, 0F, 0.75F);
        // Action 14 is the curled hunch in SentinelModel and does not count as firing.
        boolean firing = action != 0 && action != 14;
        float alpha = Mth.clamp(load * pulse + (firing ? 0.15F : 0F), 0F, 0.80F);
        int a = (int) (alpha * 255);
        return (a << 24) | ((int) r << 16) | ((int) g << 8) | (int) b;
    }
}
