/*
 * Draws the enforcer with the Overseer's model and texture, shrunk uniformly by SCALE.
 * extractRenderState fills the attack-progress and phase fields inherited from
 * OverseerRenderState, so the shared model can pose the enforcer as it does the Overseer.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.entity.EnforcerEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

/**
 * Reuses {@link OverseerModel} and the Overseer texture, drawn at a smaller scale.
 */
public class EnforcerRenderer extends MobRenderer<EnforcerEntity, EnforcerRenderState, OverseerModel> {

    /** Shares the Overseer's texture. */
    private static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("awakened", "textures/entity/overseer.png");

    /** Fraction of the Overseer model's size the enforcer draws at. */
    private static final float SCALE = 0.55F;

    public EnforcerRenderer(EntityRendererProvider.Context ctx) {
        // The 0.5 is the shadow radius, in blocks; it does not follow SCALE.
        super(ctx, new OverseerModel(ctx.bakeLayer(OverseerModel.LAYER)), 0.5F);
    }

    @Override
    protected void scale(EnforcerRenderState state, PoseStack poseStack) {
        // Uniform scale keeps the model's proportions; for example, a 16-unit part draws at 8.8
        // units.
        poseStack.scale(SCALE, SCALE, SCALE);
    }

    @Override
    public Identifier getTextureLocation(EnforcerRenderState state) {
        return TEXTURE;
    }

    @Override
    public EnforcerRenderState createRenderState() {
        return new EnforcerRenderState();
    }

    @Override
    public void extractRenderState(EnforcerEntity entity, EnforcerRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Sampled with partialTick, so the attack swing is smooth between ticks.
        state.attackProgress = entity.getAttackAnim(partialTick);
        state.phase = entity.getPhase();
    }
}
